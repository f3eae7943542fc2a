/*
 * Renders a full-screen sticker preview whose state lives entirely with the caller. The image URL,
 * texts, audio, mute, playback and saving flags all come in as parameters, and every user action
 * goes back out through a callback, so nothing here changes on its own. The public overlay stacks
 * a header row over a scrolling centre column, where hasAudio chooses between the audio control
 * bar and a no-sound note, and isSaving chooses between the progress card and the action buttons.
 * The private SavingCard and AudioControlBar only draw what they are passed, and EmojiChips is a
 * separate row of up to five emoji chips.
 */
package com.velvoza.sonidostickers.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.MusicOff
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.velvoza.sonidostickers.ui.theme.CyanPrimary
import com.velvoza.sonidostickers.ui.theme.FuchsiaAccent
import com.velvoza.sonidostickers.ui.theme.PurpleCyanGradient
import com.velvoza.sonidostickers.ui.theme.PurplePrimary
import com.velvoza.sonidostickers.ui.theme.TealLight

/**
 * Overlay de preview a pantalla completa: muestra el sticker en grande (con su audio),
 * mas acciones para usarlo o ponerle sonido si no tiene.
 */
@Composable
fun StickerPreviewOverlay(
    imageUrl: String,
    title: String,
    subtitle: String,
    hasAudio: Boolean,
    isMuted: Boolean,
    isPlaying: Boolean,
    onTogglePlayback: () -> Unit,
    onToggleMute: () -> Unit,
    onAddSound: (() -> Unit)?,
    /** Acción de confirmar "usar este sticker". Solo se muestra si no es null. */
    onConfirm: (() -> Unit)? = null,
    confirmLabel: String = "Usar este sticker",
    /**
     * Envia el sticker a WhatsApp. Solo se muestra si no es null.
     * [isSaving]/[saveProgress] muestran un indicador de progreso en lugar de las acciones.
     */
    onDirectSend: (() -> Unit)? = null,
    isSaving: Boolean = false,
    saveProgress: Float = 0f,
    saveError: String? = null,
    onClose: () -> Unit,
) {
    // System back is routed to the same onClose as the X button, so these are the two ways the
    // overlay closes.
    BackHandler(onBack = onClose)

    // The root fills the screen, and its empty tap detector takes taps that land on the backdrop
    // and does nothing with them; the Unit key keeps that detector from restarting on
    // recomposition. The header row below gets zIndex 1 so it is drawn and hit-tested above the
    // centre column, which is declared later and fills the full height behind it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF20A0A12))
            // Absorbe los toques sobre el fondo; solo el boton X cierra.
            .pointerInput(Unit) { detectTapGestures(onTap = {}) },
    ) {
        // Boton cerrar + titulo del sticker
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .zIndex(1f)
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the width left after the 42dp button, and maxLines =
            // 1 keeps a long title on one line so the button stays at the right edge.
            Text(
                text = title,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // Close button: a 42dp circle whose click goes through pressable to onClose, the same
            // callback as system back.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color(0x33FFFFFF))
                    .pressable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Close, "Cerrar", tint = Color.White, modifier = Modifier.size(22.dp))
            }
        }

        // Contenido central
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Aura de fondo + sticker en grande
            Box(contentAlignment = Alignment.Center) {
                // The aura is declared first, so it sits behind the card. It is a 280dp circle
                // whose radial gradient fades from translucent purple at the centre to transparent
                // at the rim, wider than the 240dp image so it shows around it.
                Box(
                    modifier = Modifier
                        .size(280.dp)
                        .background(
                            Brush.radialGradient(listOf(PurplePrimary.copy(alpha = 0.35f), Color.Transparent)),
                            CircleShape,
                        ),
                )
                GlassCard(
                    true,
                    shape = RoundedCornerShape(36.dp),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // Decoder animado por peticion para GIF/WebP animados.
                    val ctx = LocalContext.current
                    // The request is built from the current imageUrl and the composition's context
                    // each time this block recomposes, with the decoder factory from
                    // animatedImageDecoder attached to this load.
                    val request = ImageRequest.Builder(ctx)
                        .data(imageUrl)
                        .decoderFactory(animatedImageDecoder())
                        .build()
                    // ContentScale.Fit keeps the whole sticker visible inside the 240dp square.
                    // When not playing, it is drawn at 92 percent, and because scale only affects
                    // drawing, the slot stays 240dp and the layout does not jump when playback
                    // toggles.
                    AsyncImage(
                        model = request,
                        contentDescription = title,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .size(240.dp)
                            .scale(if (isPlaying) 1f else 0.92f),
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // The subtitle is centred and may wrap. The whole column scrolls, and because its
            // padding comes after verticalScroll the padding scrolls with the content, so long
            // text or many buttons stay reachable on short screens.
            Text(subtitle, color = Color(0xFFB8B8CC), fontSize = 14.sp, textAlign = TextAlign.Center)

            Spacer(Modifier.height(24.dp))

            // With audio the control bar shows. Without it a note shows, and the Ponle sonido
            // button is added only when onAddSound is non-null.
            if (hasAudio) {
                AudioControlBar(
                    isMuted = isMuted,
                    isPlaying = isPlaying,
                    onTogglePlayback = onTogglePlayback,
                    onToggleMute = onToggleMute,
                )
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.MusicOff, null, tint = Color(0xFF8A8AA0), modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Este sticker no tiene sonido", color = Color(0xFF8A8AA0), fontSize = 13.sp)
                    }
                    if (onAddSound != null) {
                        Spacer(Modifier.height(14.dp))
                        OutlineActionButton(
                            text = "Ponle sonido",
                            icon = Icons.Rounded.GraphicEq,
                            showItalic = true,
                            onClick = onAddSound,
                        )
                    }
                }
            }

            // While saving, the progress card replaces confirm, send and the error text together,
            // so neither action button is composed mid-save and any saveError stays hidden until
            // isSaving turns false.
            if (isSaving) {
                Spacer(Modifier.height(22.dp))
                SavingCard(progress = saveProgress)
            } else {
                // Accion principal
                if (onConfirm != null) {
                    Spacer(Modifier.height(22.dp))
                    // Shown only when onConfirm is non-null and labelled with confirmLabel; if
                    // onDirectSend is also given, its button follows 10dp below.
                    GradientButton(
                        text = confirmLabel,
                        icon = Icons.Rounded.AutoFixHigh,
                        onClick = onConfirm,
                        gradient = PurpleCyanGradient,
                        height = 52.dp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Accion secundaria: enviar a WhatsApp
                if (onDirectSend != null) {
                    Spacer(Modifier.height(10.dp))
                    OutlineActionButton(
                        text = "Enviar a WhatsApp",
                        icon = Icons.Rounded.Send,
                        showItalic = true,
                        onClick = onDirectSend,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // saveError appears under whichever buttons are present, including when neither
                // onConfirm nor onDirectSend was supplied.
                if (saveError != null) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = saveError,
                        color = Color(0xFFFF6B6B),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Progress card shown in place of the actions while saving; it only displays, with no cancel or
 * close control of its own.
 */
@Composable
private fun SavingCard(progress: Float) {
    // Clamps to 0..1, then toInt truncates toward zero: 0.456 gives 45, 1.3 gives 100, and -0.2
    // gives 0.
    val pct = (progress.coerceIn(0f, 1f) * 100).toInt()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0x1FFFFFFF))
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Send, null, tint = CyanPrimary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Guardando sticker para WhatsApp…", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        // The bar uses the same clamp as pct, so the bar and the percentage text are driven by the
        // same 0..1 value.
        LinearProgressIndicator(
            progress = progress.coerceIn(0f, 1f),
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(50)),
            color = CyanPrimary,
            trackColor = Color(0x33FFFFFF),
        )
        Spacer(Modifier.height(8.dp))
        Text("$pct% · No cierres esta pantalla", color = Color(0xFFB8B8CC), fontSize = 12.sp)
    }
}

/**
 * Pill-shaped row with a play toggle, five equalizer bars, a status label and a mute toggle. It
 * holds no state besides its animation and reports taps through the two callbacks.
 */
@Composable
private fun AudioControlBar(
    isMuted: Boolean,
    isPlaying: Boolean,
    onTogglePlayback: () -> Unit,
    onToggleMute: () -> Unit,
) {
    // The transition runs for as long as this bar is composed, moving bar from 0.4 to 1 in 700 ms
    // and back, 1400 ms per round trip. The bars read it only while playing and unmuted.
    val transition = rememberInfiniteTransition(label = "eq")
    val bar by transition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "eqBar",
    )
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0x1FFFFFFF))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Boton reproducir: el icono cambia segun si ya suena.
        Box(
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
                .background(PurpleCyanGradient)
                .pressable(onClick = onTogglePlayback),
            contentAlignment = Alignment.Center,
        ) {
            // The icon swaps on isPlaying: Close while playing, GraphicEq otherwise.
            Icon(
                imageVector = if (isPlaying) Icons.Rounded.Close else Icons.Rounded.GraphicEq,
                contentDescription = "Reproducir",
                tint = Color.White,
                modifier = Modifier.size(24.dp),
            )
        }
        Spacer(Modifier.width(14.dp))

        // Barras de ecualizador animadas mientras suena.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Base heights in dp are scaled by one shared factor, so all five bars move in step
            // and keep their proportions. Playing and unmuted, the 26 bar swings between 10.4dp
            // and 26dp; paused or muted, every bar freezes at 35 percent, which leaves the 26 bar
            // at 9.1dp.
            listOf(10, 22, 16, 26, 12).forEach { h ->
                val scale = if (isPlaying && !isMuted) bar else 0.35f
                // Muted bars turn grey even while playing, in line with the muted label and mute
                // button colours.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 2.dp)
                        .width(4.dp)
                        .height((h * scale).dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (isMuted) Color(0xFF6A6A80) else CyanPrimary),
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        // The label text and its colour follow isMuted only, not isPlaying.
        Text(
            if (isMuted) "Silenciado" else "Con sonido",
            color = if (isMuted) Color(0xFF9A9AB0) else TealLight,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(14.dp))

        // Mute button: translucent white when muted, fuchsia when sound is on, with the icon and
        // its spoken description switching along with it.
        Box(
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
                .background(if (isMuted) Color(0x33FFFFFF) else FuchsiaAccent.copy(alpha = 0.9f))
                .pressable(onClick = onToggleMute),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (isMuted) Icons.Rounded.VolumeOff else Icons.Rounded.VolumeUp,
                contentDescription = if (isMuted) "Activar sonido" else "Silenciar",
                tint = Color.White,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

/** Chips de emojis asociados al sticker (hasta 5). */
@Composable
fun EmojiChips(emojis: List<String>) {
    // Returns before emitting anything for an empty list, so no 6dp top padding is left behind.
    if (emojis.isEmpty()) return
    Row(
        modifier = Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the first five emojis are drawn: a list of eight shows items one to five and drops
        // the other three without any marker.
        emojis.take(5).forEach { e ->
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0x1FFFFFFF))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) { Text(e, fontSize = 14.sp) }
        }
    }
}
