/*
 * Builds a two-mode sticker editor. In one mode, a single image or video is paired with a trimmed
 * audio clip and exported as a sound sticker. In the other, several stickers are collected as
 * drafts and saved as an animated pack. Nearly all working state lives in one remembered
 * SoundStickerController; the UI reads its fields and calls its methods, while a few values (mode,
 * URL text, folder and library lists, dialog flag) stay local to the composable. LaunchedEffects
 * keyed on controller fields drive three flows: prefilling from the initial arguments, showing a
 * rewarded ad once per finished sound export, and an optional direct send that exports once and
 * hands the file to ShareLinks. Private helpers draw the draft thumbnails, the waveform, the chips
 * and the saved-pack card.
 */
package com.velvoza.sonidostickers.sound

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Stars
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.velvoza.sonidostickers.ads.AdsManager
import com.velvoza.sonidostickers.ads.findActivity
import com.velvoza.sonidostickers.sticker.LocalPackStore
import com.velvoza.sonidostickers.sticker.StickerBackgroundMode
import com.velvoza.sonidostickers.sticker.StickerPackBuilder
import com.velvoza.sonidostickers.ui.CompactHeader
import com.velvoza.sonidostickers.ui.GlassCard
import com.velvoza.sonidostickers.ui.GradientButton
import com.velvoza.sonidostickers.ui.OutlineActionButton
import com.velvoza.sonidostickers.ui.PillChip
import com.velvoza.sonidostickers.ui.PlaybackHub
import com.velvoza.sonidostickers.ui.SectionCard
import com.velvoza.sonidostickers.ui.animatedImageDecoder
import com.velvoza.sonidostickers.ui.pressable
import com.velvoza.sonidostickers.ui.theme.CyanPrimary
import com.velvoza.sonidostickers.ui.theme.FuchsiaAccent
import com.velvoza.sonidostickers.ui.theme.OrangeAccent
import com.velvoza.sonidostickers.ui.theme.PinkOrangeGradient
import com.velvoza.sonidostickers.ui.theme.PurpleCyanGradient
import com.velvoza.sonidostickers.ui.theme.PurplePrimary
import com.velvoza.sonidostickers.ui.theme.SunsetGradient
import com.velvoza.sonidostickers.ui.theme.TealLight

import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Entry composable for the editor. The four initial* arguments prefill a sticker or audio, and
 * onStickerConsumed lets the caller clear them once they have been used. When directSendToWhatsApp
 * is true, the screen exports on its own as soon as the controller allows it, then calls
 * onDirectSendFinished whether the send succeeds or fails. isDarkMode is only threaded into child
 * composables for their colours.
 */
@Composable
fun SoundStickerScreen(
    isDarkMode: Boolean,
    initialStickerUrl: String? = null,
    initialSoundFilePath: String? = null,
    initialSoundUrl: String? = null,
    initialSoundLibraryPath: String? = null,
    initialSoundLibraryName: String? = null,
    directSendToWhatsApp: Boolean = false,
    onDirectSendFinished: () -> Unit = {},
    onStickerConsumed: () -> Unit = {}
) {
    // The composition's Context is used to create the controller, show toasts, check permissions,
    // build Coil requests and read the sound library.
    val context = LocalContext.current
    // remember has no keys, so one controller instance lives for as long as this composable stays
    // in composition. Every effect and callback below reads and writes that same instance.
    val controller = remember { SoundStickerController(context) }
    // Controla si el envío directo ya inició una exportación, para no re-exportar
    // en cada recomposición.
    var directExportStarted by remember { mutableStateOf(false) }

    // Registra el stop de la vista previa en el hub de reproducción y lo libera al salir.
    DisposableEffect(Unit) {
        // The lambda is stored in a val so that register and unregister receive the same object.
        // Writing a fresh lambda in onDispose would hand the hub a different instance.
        val stopper: () -> Unit = { controller.stopPlayback() }
        PlaybackHub.register(stopper)
        onDispose {
            PlaybackHub.unregister(stopper)
            // Unregister runs before dispose. The hub then no longer holds a stopper that points
            // at a disposed controller.
            controller.dispose()
        }
    }

    // Modo: false = "Sticker con sonido", true = "Pack animado"
    var packMode by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from packMode. Mode switches therefore flip all
    // isSoundMode checks at once, while the controller's picked sticker, audio and drafts stay
    // untouched.
    val isSoundMode = !packMode

    // Anuncio recompensado: se muestra UNA vez al terminar de guardar el sticker CON sonido.
    // Se controla por la uri exportada para no repetirse en recomposiciones.
    var rewardedForUri by remember { mutableStateOf<String?>(null) }
    // The keys make the effect re-run whenever the export URI, the exporting flag or the mode
    // changes. The ad is shown only in sound mode, once exporting has stopped, and for a URI not
    // yet rewarded. For example, if an export yields URI A, the ad shows once and rewardedForUri
    // becomes A; later recompositions still seeing A skip it, and a new export producing B shows
    // it again.
    LaunchedEffect(controller.exportedUri, controller.isExporting, isSoundMode) {
        val done = controller.exportedUri?.toString()
        if (isSoundMode && !controller.isExporting && done != null && done != rewardedForUri) {
            rewardedForUri = done
            // The rewarded ad needs an Activity, so it is looked up from the composition Context
            // with findActivity.
            AdsManager.showRewarded(context.findActivity())
        }
    }

    // Prellenado: carga un audio guardado o el sticker (archivo local o URL) y,
    // opcionalmente, su sonido por URL.
    LaunchedEffect(
        initialStickerUrl,
        initialSoundFilePath,
        initialSoundUrl,
        initialSoundLibraryPath,
        initialSoundLibraryName
    ) {
        // Branch order sets the priority of the arguments: a library path wins over a sound file
        // path, which wins over a sticker URL. If both a library path and a sticker URL are given,
        // only the library audio is loaded. Each branch forces sound mode first, because these
        // inputs only make sense for a sound sticker.
        when {
            !initialSoundLibraryPath.isNullOrBlank() -> {
                packMode = false
                // A null display name falls back to the fixed label "Audio guardado". A blank name
                // is kept as given, because only null triggers the fallback.
                controller.loadAudioFromLibrary(initialSoundLibraryPath, initialSoundLibraryName ?: "Audio guardado")
            }

            !initialSoundFilePath.isNullOrBlank() -> {
                packMode = false
                controller.loadSoundStickerFromFile(initialSoundFilePath)
            }

            !initialStickerUrl.isNullOrBlank() -> {
                packMode = false
                controller.loadStickerFromUrl(initialStickerUrl)
                // The sound URL is only read inside the sticker-URL branch. An initialSoundUrl
                // passed on its own loads nothing and does not trigger consumption below.
                if (!initialSoundUrl.isNullOrBlank()) controller.loadAudioFromUrl(initialSoundUrl)
            }
        }
        // Consumir solo si se cargó ALGO.
        if (!initialSoundFilePath.isNullOrBlank() || !initialStickerUrl.isNullOrBlank() ||
            !initialSoundLibraryPath.isNullOrBlank()
        ) {
            // The condition mirrors the three when branches, so the caller is told the arguments
            // were used only when one of them actually started a load. Because the effect is keyed
            // on these arguments, a caller that clears them after this call makes the effect run
            // again with nothing to load.
            onStickerConsumed()
        }
    }

    // Selectores de sticker: imagen y video.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) controller.pickSticker(uri, "Imagen seleccionada")
    }
    // Both pickers use the same PickVisualMedia contract. They differ in the media filter passed
    // at launch time and in the controller method the result goes to. A null URI means the user
    // cancelled, and it is ignored.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) controller.pickVideo(uri, "Video seleccionado")
    }

    // Selector de audio.
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) controller.pickAudio(uri)
    }

    // Permisos para exportar y grabar audio.
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) controller.export()
        else {
            // A refused storage permission ends the direct-send flow here, because the export
            // effect would otherwise keep waiting for a lastExport that never arrives.
            if (directSendToWhatsApp) onDirectSendFinished()
            Toast.makeText(context, "Sin permiso de almacenamiento no se puede guardar el sticker", Toast.LENGTH_LONG).show()
        }
    }
    // The permission callback retries the start itself, so one tap on "Grabar voz" followed by a
    // grant begins recording without a second tap. A false return from startVoiceRecording is
    // reported as a microphone failure.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            if (!controller.startVoiceRecording())
                Toast.makeText(context, "No se pudo acceder al micrófono", Toast.LENGTH_LONG).show()
        } else Toast.makeText(context, "Necesito permiso de micrófono para grabar tu voz", Toast.LENGTH_LONG).show()
    }

    // Shared by the save button and the direct-send effect. On API 28 and lower,
    // WRITE_EXTERNAL_STORAGE must be granted before export; if it is missing, the launcher
    // callback calls export after the grant. On newer versions, export is called directly with no
    // check.
    fun exportWithPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            val ok = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            if (ok) controller.export() else storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else controller.export()
    }

    // Holds the audio URL field's text. It only reaches the controller when the download button is
    // tapped, and it is not cleared afterwards.
    var urlText by remember { mutableStateOf("") }
    // Carpetas de "Mis sonidos" para elegir destino al guardar el sticker con sonido.
    var folders by remember { mutableStateOf<List<SoundFolder>>(emptyList()) }
    // Audios guardados en la biblioteca.
    var libraryAudios by remember { mutableStateOf<List<AudioLibraryItem>>(emptyList()) }
    // Controls the "Mis audios" dialog drawn after the main column. It is set by the library
    // button and cleared by dismissing, closing or picking an item.
    var showLibraryAudioPicker by remember { mutableStateOf(false) }
    // Runs once when the screen enters composition, loading the library on the IO dispatcher: once
    // for the folders and once for the audios. Folders or audios added elsewhere while the screen
    // stays shown do not appear until it re-enters composition.
    LaunchedEffect(Unit) {
        folders = withContext(Dispatchers.IO) { SoundLibrary.load(context).folders }
        libraryAudios = withContext(Dispatchers.IO) { SoundLibrary.load(context).audios }
    }
    // Envío directo a WhatsApp: exporta una sola vez y, al terminar o fallar, envía y avisa.
    LaunchedEffect(
        directSendToWhatsApp, controller.canExport, controller.isExporting,
        controller.lastExport, controller.errorMessage
    ) {
        // Turning direct send off clears the started flag, so a later direct send begins with a
        // fresh export instead of waiting on an old one.
        if (!directSendToWhatsApp) {
            directExportStarted = false
            return@LaunchedEffect
        }
        when {
            // The when branches are checked top to bottom on every key change. This first one
            // starts the export only once: the flag is set before the call, so recompositions
            // triggered by canExport or isExporting cannot start a second export.
            !directExportStarted && controller.canExport && !controller.isExporting -> {
                directExportStarted = true
                exportWithPermission()
            }

            directExportStarted && !controller.isExporting && controller.lastExport != null -> {
                val file = controller.lastExport?.file
                directExportStarted = false
                if (file != null) {
                    val uri = controller.exportedUri
                    ShareLinks.sendToWhatsAppSticker(
                        context,
                        file,
                        "Sticker con sonido",
                        uri?.scheme == "content"
                    )
                }
                onDirectSendFinished()
            }

            // This is the failure branch: the export finished without a result and reported an
            // error. The caller is released without sending anything.
            directExportStarted && !controller.isExporting && controller.lastExport == null &&
                controller.errorMessage != null -> {
                directExportStarted = false
                onDirectSendFinished()
            }

            // Si hay un error antes de exportar, terminar en vez de quedarse cargando.
            directSendToWhatsApp && controller.errorMessage != null && !controller.isDecodingAudio &&
                !directExportStarted -> onDirectSendFinished()
        }
    }

    // Chips that act on this screen's controller.
    @Composable
    fun DraftChip(draft: SoundStickerController.Draft, isDarkMode: Boolean) =
        DraftThumb(draft, isDarkMode) { controller.removeDraft(controller.drafts.indexOf(draft)) }

    // A chip is shown as selected when its label equals controller.category. Tapping it writes
    // that label straight into the controller, so only one category is selected at a time.
    @Composable
    fun CategoryChip(cat: String, isDarkMode: Boolean) =
        PillChip(cat, controller.category == cat, isDarkMode) { controller.category = cat }

    // The whole editor scrolls as one column. The 130 dp bottom padding adds blank space after the
    // last card at the end of the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 130.dp)
    ) {
        // The header's title, subtitle, icon and gradient all switch together with the mode.
        CompactHeader(
            title = if (isSoundMode) "Sticker con sonido" else "Crear pack",
            subtitle = if (isSoundMode) "Un sticker + tu audio, listo para WhatsApp" else "Varios stickers animados con tu firma",
            icon = if (isSoundMode) Icons.Rounded.GraphicEq else Icons.Rounded.AutoFixHigh,
            gradient = if (isSoundMode) PurpleCyanGradient else PinkOrangeGradient
        )

        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 0.dp)) {

            Spacer(Modifier.height(6.dp))

            // This status card appears only during a direct send. It shows a determinate spinner
            // with a percentage while the controller is exporting, and an indeterminate spinner
            // while the sticker and audio are still being prepared.
            if (directSendToWhatsApp) {
                GlassCard(
                    isDarkMode = isDarkMode,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    contentPadding = PaddingValues(14.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (controller.isExporting) {
                            // progress is treated as a 0 to 1 fraction, both here and in the
                            // percentage text below.
                            CircularProgressIndicator(
                                progress = controller.progress,
                                modifier = Modifier.size(24.dp),
                                color = PurplePrimary,
                                strokeWidth = 3.dp
                            )
                        } else {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = PurplePrimary,
                                strokeWidth = 3.dp
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                text = if (controller.isExporting) "Generando sticker para WhatsApp…" else "Descargando animación y audio…",
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            if (controller.isExporting) {
                                // The percentage is truncated, not rounded. For example, progress
                                // 0.427 shows "42%", and 0.999 shows "99%".
                                Text(
                                    text = "${(controller.progress * 100).toInt()}%",
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // Explains the current mode's workflow; its text switches with isSoundMode.
            InfoBanner(isSoundMode)

            Spacer(Modifier.height(14.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // These two chips are the only place packMode changes after prefill. Each one sets
                // the flag outright rather than toggling it.
                PillChip("Sticker con sonido", isSoundMode, isDarkMode) { packMode = false }
                PillChip("Pack animado", packMode, isDarkMode) { packMode = true }
            }

            Spacer(Modifier.height(16.dp))

            // 1. Sticker
            SectionCard(title = "1 · Elige sticker o video", icon = Icons.Rounded.Image, isDarkMode = isDarkMode) {
                // Preview del sticker
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(if (isDarkMode) 0x14FFFFFF else 0x0A000000))
                        .border(1.dp, Brush.linearGradient(listOf(PurplePrimary, CyanPrimary)), RoundedCornerShape(20.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The controller supplies whatever model Coil should load. The animated
                    // decoder lets GIF or animated WebP previews play instead of showing a still
                    // frame. A null model shows the placeholder prompt.
                    val model = controller.stickerPreviewModel
                    if (model != null) {
                        AsyncImage(
                            model = ImageRequest.Builder(context).data(model).decoderFactory(animatedImageDecoder()).build(),
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(12.dp)
                        )
                    } else {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                imageVector = Icons.Rounded.AddPhotoAlternate,
                                contentDescription = null,
                                modifier = Modifier.size(42.dp),
                                tint = PurplePrimary
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = "Elige una imagen, GIF, WebP o video",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlineActionButton(
                        text = "Imagen / GIF",
                        modifier = Modifier.weight(1f),
                        icon = Icons.Rounded.Image,
                        isDarkMode = isDarkMode
                    ) {
                        // This request also lets videos through. Anything picked with this button
                        // goes to pickSticker, while the Video button routes its result to
                        // pickVideo.
                        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    }
                    OutlineActionButton(
                        text = "Video",
                        modifier = Modifier.weight(1f),
                        icon = Icons.Rounded.Movie,
                        isDarkMode = isDarkMode
                    ) {
                        videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                    }
                }

                // Añadir al pack (solo en modo pack)
                if (!isSoundMode && controller.stickerSource != null) {
                    Spacer(Modifier.height(12.dp))
                    // The button is shown only in pack mode once a sticker source exists, and it
                    // is always enabled. Each tap hands the current sticker to addCurrentToPack.
                    GradientButton(
                        text = "Añadir al pack",
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Rounded.Add,
                        enabled = true,
                        height = 50.dp,
                        gradient = PurpleCyanGradient,
                        onClick = { controller.addCurrentToPack() }
                    )
                }
            }

            // Stickers ya añadidos al pack (solo modo pack)
            if (!isSoundMode) {
                // The draft strip appears only while the pack has at least one draft. Its title
                // shows the current draft count.
                if (controller.drafts.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    SectionCard(
                        title = "En este pack (${controller.drafts.size})",
                        icon = Icons.Rounded.AutoAwesome,
                        isDarkMode = isDarkMode
                    ) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Items are laid out in list order without keys. Each chip removes its
                            // draft through the controller's drafts list.
                            items(controller.drafts) { draft -> DraftChip(draft, isDarkMode) }
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                SectionCard(title = "Datos del pack", icon = Icons.Rounded.Stars, isDarkMode = isDarkMode) {
                    // Both pack fields write each keystroke straight into the controller; this
                    // screen keeps no local copy.
                    OutlinedTextField(
                        value = controller.packName,
                        onValueChange = { controller.packName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nombre del pack") },
                        leadingIcon = { Icon(Icons.Rounded.Stars, contentDescription = null) },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp)
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = controller.author,
                        onValueChange = { controller.author = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Autor") },
                        placeholder = { Text("Tu nombre") },
                        leadingIcon = { Icon(Icons.Rounded.Person, contentDescription = null) },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp)
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Categoría",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(Modifier.height(8.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Category chips come from `SoundStickerController.CATEGORIES`. This screen only lists
                        // them.
                        items(SoundStickerController.CATEGORIES) { cat -> CategoryChip(cat, isDarkMode) }
                    }
                }
            }

            // 2. Audio (solo "Sticker con sonido")
            if (isSoundMode) {
                Spacer(Modifier.height(16.dp))
                SectionCard(title = "2 · Audio", icon = Icons.Rounded.MusicNote, isDarkMode = isDarkMode) {
                    // Shown when the controller reports that the current audio was taken from the
                    // picked video. The buttons below can still replace it.
                    if (controller.audioFromVideo) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Rounded.Movie,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = CyanPrimary
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "Este video ya trae su propio audio: puedes usarlo tal cual o quitarlo y añadir otro.",
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlineActionButton(
                            text = "Archivo",
                            modifier = Modifier.weight(1f),
                            icon = Icons.Rounded.LibraryMusic,
                            isDarkMode = isDarkMode
                        ) { audioPicker.launch("audio/*") }

                        // One button both starts and stops recording. Its label, icon and gradient
                        // follow isRecordingVoice.
                        GradientButton(
                            text = if (controller.isRecordingVoice) "Detener" else "Grabar voz",
                            modifier = Modifier.weight(1f),
                            icon = if (controller.isRecordingVoice) Icons.Rounded.Stop else Icons.Rounded.Mic,
                            height = 50.dp,
                            gradient = if (controller.isRecordingVoice) SunsetGradient else PinkOrangeGradient,
                            onClick = {
                                if (controller.isRecordingVoice) controller.stopVoiceRecording()
                                else {
                                    // The permission is checked at tap time. If it is missing, the
                                    // micPermission launcher asks for it, and its callback starts
                                    // the recording after a grant.
                                    val hasAudioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                                    if (hasAudioPermission) {
                                        if (!controller.startVoiceRecording())
                                            Toast.makeText(context, "No se pudo acceder al micrófono", Toast.LENGTH_LONG).show()
                                    } else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            }
                        )
                    }

                    Spacer(Modifier.height(10.dp))
                    // The label shows how many library audios were loaded when the screen opened.
                    // The button opens the dialog even when the list is empty, and the dialog then
                    // explains how to add audios.
                    OutlineActionButton(
                        text = if (libraryAudios.isEmpty()) "Mis audios guardados" else "Elegir de Mis audios (${libraryAudios.size})",
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Rounded.LibraryMusic,
                        isDarkMode = isDarkMode
                    ) { showLibraryAudioPicker = true }

                    if (controller.isRecordingVoice) {
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(10.dp).clip(CircleShape).background(Color(0xFFFF0000)))
                            Spacer(Modifier.width(8.dp))
                            Text("Grabando... habla ahora y pulsa Detener al terminar", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }

                    // While the controller is decoding audio, a spinner is shown. The same flag
                    // also disables the URL download button below.
                    if (controller.isDecodingAudio) {
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = CyanPrimary, strokeWidth = 2.dp)
                            Spacer(Modifier.width(10.dp))
                            Text("Procesando audio...", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }

                    // Only a loaded audio gets the confirmation row. durationMs is shown through
                    // formatSeconds, so 4200 ms appears as 4.2 s.
                    controller.audio?.let { audio ->
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.CheckCircle, null, Modifier.size(20.dp), tint = TealLight)
                            Spacer(Modifier.width(8.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = audio.displayName,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    maxLines = 1
                                )
                                Text(
                                    text = "Duración: ${formatSeconds(audio.durationMs)}",
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }

                    // Removing the audio goes through clearAudio. Because canExport is read from
                    // the controller, it decides whether the save button stays enabled afterwards.
                    if (controller.audio != null) {
                        Spacer(Modifier.height(10.dp))
                        OutlineActionButton(
                            text = "Quitar audio",
                            modifier = Modifier.fillMaxWidth(),
                            icon = Icons.Rounded.DeleteOutline,
                            isDarkMode = isDarkMode
                        ) { controller.clearAudio() }
                    }

                    Spacer(Modifier.height(14.dp))
                    OutlinedTextField(
                        value = urlText,
                        onValueChange = { urlText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("URL del audio") },
                        leadingIcon = { Icon(Icons.Rounded.Link, contentDescription = null) },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp)
                    )
                    Spacer(Modifier.height(10.dp))
                    // The button is disabled while another audio is decoding or the field is
                    // blank. Whitespace-only text counts as blank.
                    GradientButton(
                        text = "Descargar desde URL",
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Rounded.Download,
                        enabled = !controller.isDecodingAudio && urlText.isNotBlank(),
                        height = 50.dp,
                        gradient = PurpleCyanGradient,
                        onClick = { controller.loadAudioFromUrl(urlText) }
                    )
                }

                Spacer(Modifier.height(16.dp))
                SectionCard(title = "3 · Recorta el sonido", icon = Icons.Rounded.Tune, isDarkMode = isDarkMode) {
                    // The trim card depends entirely on controller.audio. With no audio, only a
                    // hint is shown and none of the trim state is read.
                    val audio = controller.audio
                    if (audio == null) {
                        Text("Selecciona primero un audio para ajustar el fragmento.", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        // Sticker con sonido: animado (máx 5 s) o imagen fija (máx 10 s)
                        val cap = controller.soundMaxDurationMs
                        // The chips call setMaxDuration; cap itself comes from soundMaxDurationMs
                        // and is not changed by this screen.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "Duración (máx ${cap / 1000}s)",
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.weight(1f)
                            )
                            // The 5 s chip is highlighted when either the chosen maximum or the
                            // cap is 5000. With cap 5000 it always looks selected. With cap 10000
                            // and maxDurationMs 10000, only the 10 s chip is lit.
                            PillChip("5s", controller.maxDurationMs == 5000 || cap == 5000, isDarkMode) { controller.setMaxDuration(5000) }
                            // The 10 s option is offered only when the cap allows at least 10 s.
                            // With a 5 s cap the row holds just the 5 s chip.
                            if (cap >= 10_000) {
                                Spacer(Modifier.width(8.dp))
                                PillChip("10s", controller.maxDurationMs == 10000, isDarkMode) { controller.setMaxDuration(10000) }
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        // Only a cap of exactly 5000 gets the animated-sticker message. Every
                        // other cap value shows the 10 s still-image text.
                        Text(
                            text = if (cap == 5000) "Los stickers animados admiten hasta 5 s de audio en WhatsApp." else "Los stickers de imagen fija admiten hasta 10 s de audio en WhatsApp.",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )

                        Spacer(Modifier.height(12.dp))
                        // The selection end passed in is trimStartMs plus selectionMs. For
                        // example, a start of 3000 with 5000 selected highlights 3000 to 8000 out
                        // of the total duration.
                        Waveform(
                            audio.peaks,
                            controller.trimStartMs,
                            controller.trimStartMs + controller.selectionMs,
                            audio.durationMs,
                            isDarkMode
                        )

                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "${formatSeconds(controller.selectionMs)} seleccionados",
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.weight(1f)
                            )
                            // Shows the trim start against the whole duration, not the selection
                            // end.
                            Text(
                                text = "${formatSeconds(controller.trimStartMs)} / ${formatSeconds(audio.durationMs)}",
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }

                        // The slider is drawn only when there is room to move the start. When
                        // maxStartMs is 0, meaning the whole clip already fits, the start stays
                        // where the controller put it. Each float from the slider is truncated to
                        // a Long before setTrimStart.
                        if (controller.maxStartMs > 0) {
                            Slider(
                                value = controller.trimStartMs.toFloat(),
                                onValueChange = { controller.setTrimStart(it.toLong()) },
                                valueRange = 0f..controller.maxStartMs.toFloat(),
                                colors = SliderDefaults.colors(
                                    thumbColor = PurplePrimary,
                                    activeTrackColor = PurplePrimary,
                                    inactiveTrackColor = MaterialTheme.colorScheme.surfaceVariant
                                )
                            )
                        }

                        Spacer(Modifier.height(4.dp))
                        // The same button starts or stops the preview through togglePlayback. The
                        // stopper registered with PlaybackHub also stops it when another player
                        // asks.
                        GradientButton(
                            text = if (controller.isPlaying) "Detener" else "Escuchar fragmento",
                            modifier = Modifier.fillMaxWidth(),
                            icon = if (controller.isPlaying) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                            enabled = true,
                            height = 50.dp,
                            gradient = if (controller.isPlaying) SunsetGradient else PurpleCyanGradient,
                            onClick = { controller.togglePlayback() }
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // 4. Guardar
            SectionCard(
                title = if (isSoundMode) "4 · Guardar" else "Guardar pack",
                icon = Icons.Rounded.Download,
                isDarkMode = isDarkMode
            ) {
                // The save card's contents are split by mode. The error row after the split is
                // shared by both modes.
                if (isSoundMode) {
                    // Fondo del sticker.
                    Column {
                        Text("Fondo del sticker", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                        Spacer(Modifier.height(8.dp))
                        LazyRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Each option pairs a label with an Int colour. BackgroundChip
                            // compares that Int against controller.background to mark the
                            // selection.
                            items(controller.backgroundOptions) { opt ->
                                BackgroundChip(opt, controller, isDarkMode)
                            }
                        }
                    }
                    Text(
                        "El MP4 de WhatsApp no admite transparencia; para quitar el fondo con alfa, usa un pack WebP.",
                        fontSize = 11.sp,
                        lineHeight = 15.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(14.dp))

                    // Carpeta de destino en "Mis sonidos".
                    Text(
                        "Carpeta en \"Mis sonidos\"",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(Modifier.height(8.dp))
                    // With no folders, a hint is shown and controller.folderId is never set from
                    // this screen.
                    if (folders.isEmpty()) {
                        Text(
                            "Aún no tienes carpetas. Créalas desde la pestaña \"Sonidos\".",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(folders) { folder ->
                                FolderChip(folder, controller, isDarkMode)
                            }
                        }
                    }

                    Spacer(Modifier.height(16.dp))
                    // The enabled state comes only from canExport. The tap still goes through
                    // exportWithPermission, so older devices ask for storage access first.
                    GradientButton(
                        text = "GUARDAR STICKER CON SONIDO",
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Rounded.Save,
                        enabled = controller.canExport,
                        height = 56.dp,
                        gradient = PinkOrangeGradient,
                        onClick = { exportWithPermission() }
                    )

                    // The hint changes when the picked video had its own audio but no audio is
                    // loaded now.
                    if (controller.audio == null) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            if (controller.videoHasOwnAudio) "No se pudo reutilizar el audio del video. Añade un audio para activar el guardado." else "Añade un audio para activar el guardado.",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    // Sound-mode export progress. The percentage text truncates the same way as
                    // the direct-send card.
                    if (controller.isExporting) {
                        Spacer(Modifier.height(12.dp))
                        LinearProgressIndicator(
                            progress = controller.progress,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp)),
                            color = PurplePrimary,
                            trackColor = MaterialTheme.colorScheme.surfaceVariant
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("Procesando... ${(controller.progress * 100).toInt()}%", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }

                    // The saved card is keyed on exportedUri. Its send button is gated separately
                    // on lastExport, so a URI without a lastExport shows the card with a disabled
                    // button.
                    if (controller.exportedUri != null) {
                        Spacer(Modifier.height(14.dp))
                        GlassCard(
                            isDarkMode = isDarkMode,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(18.dp),
                            contentPadding = PaddingValues(16.dp)
                        ) {
                            Text(
                                "Sticker guardado",
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            Spacer(Modifier.height(10.dp))
                            GradientButton(
                                text = "Enviar a WhatsApp",
                                modifier = Modifier.fillMaxWidth(),
                                icon = Icons.Rounded.CheckCircle,
                                enabled = controller.lastExport != null,
                                height = 50.dp,
                                gradient = PurpleCyanGradient,
                                onClick = {
                                    controller.lastExport?.file?.let { file ->
                                        ShareLinks.sendToWhatsAppSticker(
                                            context,
                                            file,
                                            "Sticker con sonido",
                                            controller.exportedUri?.scheme == "content"
                                        )
                                    }
                                }
                            )
                        }
                    }
                } else {
                    // Modo pack animado: requisitos de WhatsApp (3–30 stickers), fondo y guardado.
                    val count = controller.packStickerCount
                    // The minimum and maximum pack sizes come from StickerPackBuilder and feed
                    // only the text and the short count below.
                    val minStickers = StickerPackBuilder.MIN_STICKER_COUNT
                    val maxStickers = StickerPackBuilder.MAX_STICKER_COUNT
                    // Stickers still missing to reach the minimum, never negative. With 1 sticker,
                    // `short` is 2. With 5 stickers, `short` is 0. `maxStickers` appears only in the
                    // text: this screen never checks the upper bound.
                    val short = (minStickers - count).coerceAtLeast(0)
                    // When short is above zero, the message is drawn in the error colour and tells
                    // the user how many stickers to add. Otherwise it confirms the range and
                    // points to where the pack will appear.
                    Text(
                        text = when {
                            short > 0 -> "WhatsApp pide entre $minStickers y $maxStickers stickers por pack. Llevas $count: añade $short más para poder guardarlo e importarlo en WhatsApp."
                            else -> "Cumples los requisitos de WhatsApp ($minStickers–$maxStickers stickers). Podrás añadirlo desde Sonidos › Packs creados."
                        },
                        fontSize = 12.sp,
                        color = if (short > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        lineHeight = 17.sp
                    )

                    // Fondo del pack.
                    Spacer(Modifier.height(10.dp))
                    // The pack background is a separate setting from the sound sticker's
                    // background colour. It is stored in packBackgroundMode.
                    SectionCard("Fondo del pack", Icons.Rounded.Palette, isDarkMode = isDarkMode) {
                        PackBackgroundOptions(controller, isDarkMode)
                    }

                    Spacer(Modifier.height(12.dp))
                    // The label counts down the missing stickers, but whether the button is
                    // enabled comes only from controller.canSavePack. For example, with 1 sticker
                    // it reads "FALTAN 2 STICKER(S)".
                    GradientButton(
                        text = if (short > 0) "FALTAN $short STICKER(S)" else "GUARDAR PACK ($count stickers)",
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Rounded.Save,
                        enabled = controller.canSavePack,
                        height = 56.dp,
                        gradient = PinkOrangeGradient,
                        onClick = { controller.savePack() }
                    )

                    // Pack-mode save progress reuses the same progress field and isExporting flag
                    // as the sound export.
                    if (controller.isExporting) {
                        Spacer(Modifier.height(12.dp))
                        LinearProgressIndicator(
                            progress = controller.progress,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp)),
                            color = PurplePrimary,
                            trackColor = MaterialTheme.colorScheme.surfaceVariant
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("Procesando... ${(controller.progress * 100).toInt()}%", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }

                    // Tarjeta del pack guardado.
                    controller.savedPack?.let { pack ->
                        Spacer(Modifier.height(14.dp))
                        // Appears once the controller holds a saved pack. PackSavedContent fills
                        // it from that pack's metadata.
                        GlassCard(
                            isDarkMode = isDarkMode,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(18.dp),
                            contentPadding = PaddingValues(16.dp)
                        ) {
                            PackSavedContent(pack)
                        }
                    }
                }

                // controller.errorMessage is shown here in both modes. The direct-send effect also
                // reads it to decide when to give up.
                controller.errorMessage?.let { error ->
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.width(8.dp))
                        Text(error, fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }

    // The dialog is placed outside the scrolling Column, so it is drawn over the screen instead of
    // inside the scroll. Dismissing it and tapping Cerrar both just clear the flag.
    if (showLibraryAudioPicker) {
        AlertDialog(
            onDismissRequest = { showLibraryAudioPicker = false },
            confirmButton = {
                TextButton(onClick = { showLibraryAudioPicker = false }) { Text("Cerrar") }
            },
            title = { Text("Mis audios") },
            text = {
                if (libraryAudios.isEmpty()) {
                    Text(
                        "Todavía no tienes audios guardados. Añádelos desde Sonidos › Mis audios.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 360.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Each row resolves its file through item.file(context) and loads it by
                        // absolute path, using the same controller call as the prefill path.
                        items(libraryAudios) { item ->
                            val audioFile = item.file(context)
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .clickable {
                                        // Loading and closing happen in the same click, so the
                                        // dialog closes while the audio may still be decoding. The
                                        // decoding spinner in the audio card shows the progress.
                                        controller.loadAudioFromLibrary(audioFile.absolutePath, item.displayName)
                                        showLibraryAudioPicker = false
                                    }
                                    .padding(horizontal = 12.dp, vertical = 10.dp)
                            ) {
                                Text(
                                    text = item.displayName,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    maxLines = 1,
                                    modifier = Modifier.weight(1f)
                                )
                                Icon(Icons.Rounded.GraphicEq, contentDescription = null, tint = PurplePrimary)
                            }
                        }
                    }
                }
            }
        )
    }
}

// Draws one draft sticker thumbnail with its preview image and a remove button.
@Composable
private fun DraftThumb(
    draft: SoundStickerController.Draft,
    isDarkMode: Boolean,
    onRemove: () -> Unit,
) {
    // An 86 dp square holds the preview. The remove badge is aligned to its top-right corner, on
    // top of the preview.
    Box(modifier = Modifier.size(86.dp)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(18.dp))
                .background(
                    if (isDarkMode) Color(0x14FFFFFF) else Color(0x0A000000)
                )
                .border(
                    1.dp,
                    if (isDarkMode) Color(0x1AFFFFFF) else Color(0x0F000000),
                    RoundedCornerShape(18.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Only draft.source.firstFrame is drawn, so animated drafts appear as a still image
            // here. The draft's label doubles as the content description.
            Image(
                bitmap = draft.source.firstFrame.asImageBitmap(),
                contentDescription = draft.label,
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }

        // The 24 dp badge is drawn after the preview box, so it sits above it and takes the tap.
        // onRemove is supplied by the caller.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(24.dp)
                .clip(CircleShape)
                .background(Color(0xCC101018))
                .pressable { onRemove() },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = "Quitar",
                modifier = Modifier.size(15.dp),
                tint = Color.White
            )
        }
    }
}

// Rounded, pressable pill with a music note icon, the clip name and its formatted duration.
@Composable
private fun LibraryAudioChip(
    name: String,
    durationMs: Long,
    selected: Boolean,
    isDarkMode: Boolean,
    onClick: () -> Unit
) {
    // The surface and border colours are translucent white on dark themes and translucent black on
    // light ones. The selected state overrides both with PurplePrimary.
    val surface        = if (isDarkMode) Color(0x14FFFFFF) else Color(0x0A000000)
    val borderInactive = if (isDarkMode) Color(0x22FFFFFF) else Color(0x11000000)
    val onSurfaceVar   = MaterialTheme.colorScheme.onSurfaceVariant

    // The width is capped at 200 dp, so long names are cut with an ellipsis instead of stretching
    // the chip. The whole row is the tap target.
    Row(
        modifier = Modifier
            .widthIn(max = 200.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) PurplePrimary.copy(alpha = 0.22f) else surface)
            .border(
                width = 1.dp,
                color = if (selected) PurplePrimary else borderInactive,
                shape = RoundedCornerShape(16.dp)
            )
            .pressable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Rounded.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (selected) PurplePrimary else onSurfaceVar
        )
        Spacer(Modifier.width(8.dp))
        Column {
            Text(
                text = name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = formatSeconds(durationMs),
                color = onSurfaceVar,
                fontSize = 11.sp
            )
        }
    }
}

// Glass card that shows an info icon beside a short explanation that changes with the sound mode.
@Composable
private fun InfoBanner(isSoundMode: Boolean) {
    // Wraps the icon badge and the mode-dependent text in one full-width glass card with 20 dp
    // corners.
    GlassCard(
        true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        contentPadding = PaddingValues(14.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(OrangeAccent.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Info,
                    contentDescription = null,
                    tint = OrangeAccent,
                    modifier = Modifier.size(18.dp),
                )
            }
            Spacer(Modifier.width(10.dp))
            // Only isSoundMode chooses the text. No other state changes what the banner says.
            Text(
                text = if (isSoundMode)
                    "Elige un solo sticker (imagen, GIF o video), ponle tu audio (archivo, URL o tu voz), recórtalo y guárdalo. Se genera un MP4 con sonido que aparecerá en \"Mis sonidos\". Para crear el sticker con audio en WhatsApp necesitas la versión Beta (o esperar la actualización oficial): si ya tienes la Beta instalada, puedes crear los tuyos ahora."
                else
                    "Añade varias imágenes, GIFs o videos al pack, ponles tu firma y guárdalos localmente. El pack aparecerá en Sonidos; Explorar queda reservado para packs del servidor.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * Draws one vertical bar per peak across the full width. Bars whose left edge falls inside the
 * selection are painted with a gradient; the others are painted in a faded onSurfaceVariant
 * colour.
 */
@Composable
private fun Waveform(
    peaks: FloatArray,
    selectionStart: Long,
    selectionEnd: Long,
    totalMs: Long,
    isDarkMode: Boolean,
) {
    val inactive = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(76.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                // Fondo sutil: blanco translúcido en modo oscuro, negro casi transparente en claro.
                Color(if (isDarkMode) 0x14FFFFFF else 0x08000000)
            )
    ) {
        // A zero or negative total is raised to 1 ms, so the divisions below never divide by zero.
        // A total of 0 makes every non-negative selection normalise to 0 or 1 after the clamp.
        val safeTotal = max(1L, totalMs)
        // The selection is normalised to a 0 to 1 fraction of the total and clamped. For example,
        // 2000 to 7000 out of 10000 gives 0.2 to 0.7, and an end past the total clamps to 1.
        val selStartNorm = (selectionStart.toFloat() / safeTotal.toFloat()).coerceIn(0f, 1f)
        val selEndNorm = (selectionEnd.toFloat() / safeTotal.toFloat()).coerceIn(0f, 1f)

        // With no peaks, this division gives infinity, but the loop below never runs, so nothing
        // is drawn.
        val barWidth = size.width / peaks.size.toFloat()
        val centerY = size.height / 2f

        for (i in peaks.indices) {
            // pos is the bar's left edge as a fraction, and the range check includes both ends.
            // With 100 peaks and a 0.2 to 0.7 selection, bars 20 to 70 are highlighted.
            val pos = i.toFloat() / peaks.size.toFloat()
            val insideSelection = pos in selStartNorm..selEndNorm
            
            // Heights leave 8 px of headroom and never drop below 2 px. For example, on a 200 px
            // canvas, peak 0.5 gives 96 px and peak 0 gives 2 px. Bars are centred on centerY.
            val barHeight = (peaks[i] * (size.height - 8f)).coerceAtLeast(2f)
            
            // Selected bars first get a transparent rect here and are then overdrawn below. Widths
            // lose 1 px to leave a gap between bars, but never shrink below 1 px.
            drawRect(
                color = if (insideSelection) Color.Transparent else inactive,
                topLeft = Offset(i * barWidth, centerY - barHeight / 2f),
                size = androidx.compose.ui.geometry.Size((barWidth - 1f).coerceAtLeast(1f), barHeight)
            )
            
            if (insideSelection) {
                // verticalGradient with default bounds spans the whole canvas height. A bar's
                // colour therefore depends on its vertical position, not on its own height.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(CyanPrimary, PurplePrimary, FuchsiaAccent),
                    ),
                    topLeft = Offset(i * barWidth, centerY - barHeight / 2f),
                    size = androidx.compose.ui.geometry.Size((barWidth - 1f).coerceAtLeast(1f), barHeight),
                )
            }
        }
    }
}

/**
 * Shows milliseconds as seconds with one decimal, so 1500 becomes "1.5s" and 5049 becomes "5.0s".
 * String.format uses the default locale, so some locales print a comma, as in "1,5s".
 */
fun formatSeconds(ms: Long): String = String.format("%.1fs", ms / 1000.0)

/**
 * Tries the consumer WhatsApp package first, then the business one. FLAG_ACTIVITY_NEW_TASK lets
 * the launch work from a non-Activity Context. If neither package resolves, a toast is shown
 * instead.
 */
private fun openWhatsApp(context: Context) {
    val pm = context.packageManager
    val intent =
        pm.getLaunchIntentForPackage("com.whatsapp")
            ?: pm.getLaunchIntentForPackage("com.whatsapp.w4b")
    if (intent != null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } else {
        Toast.makeText(context, "WhatsApp no está instalado", Toast.LENGTH_LONG).show()
    }
}

// Background colour for the MP4 sticker, kept in the controller.
@Composable
private fun BackgroundChip(opt: Pair<String, Int>, controller: SoundStickerController, isDarkMode: Boolean) =
    PillChip(opt.first, controller.background == opt.second, isDarkMode) { controller.applyBackground(opt.second) }

// Tapping the selected folder again saves to no folder.
@Composable
private fun FolderChip(folder: SoundFolder, controller: SoundStickerController, isDarkMode: Boolean) {
    // Tapping a folder chip toggles it. For example, with folderId 3, tapping folder 3 sets null
    // and tapping folder 5 sets 5, so at most one folder is chosen.
    val selected = controller.folderId == folder.id
    PillChip(folder.name, selected, isDarkMode) { controller.folderId = if (selected) null else folder.id }
}

@Composable
private fun PackBackgroundOptions(controller: SoundStickerController, isDarkMode: Boolean) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The when covers every StickerBackgroundMode entry as an expression, so adding an entry
        // stops compilation until it gets a label here. One chip is shown per entry, in
        // declaration order.
        items(StickerBackgroundMode.entries) { mode ->
            val label = when (mode) {
                StickerBackgroundMode.ORIGINAL -> "Original"
                StickerBackgroundMode.TRANSPARENT -> "Quitar fondo"
                StickerBackgroundMode.WHITE -> "Blanco"
                StickerBackgroundMode.BLACK -> "Negro"
            }
            PillChip(label, controller.packBackgroundMode == mode, isDarkMode) { controller.packBackgroundMode = mode }
        }
    }
}

/**
 * Fills the saved-pack card: a confirmation row, a summary line and a hint pointing to where the
 * pack can be added to WhatsApp.
 */
@Composable
private fun PackSavedContent(pack: LocalPackStore.LocalPack) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.CheckCircle, null, Modifier.size(20.dp), tint = TealLight)
        Spacer(Modifier.width(8.dp))
        Text("Pack guardado", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
    }
    Spacer(Modifier.height(6.dp))
    // Joins the pack's name, publisher and sticker count with middle dots on one line.
    Text(
        "${pack.name} · ${pack.publisher} · ${pack.stickerCount} stickers",
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface
    )
    Text(
        "Añádelo a WhatsApp desde Sonidos › Packs creados.",
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
