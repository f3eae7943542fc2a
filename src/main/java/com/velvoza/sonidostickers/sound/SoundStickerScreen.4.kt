package com.velvoza.sonidostickers.sound

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvoza.sonidostickers.ui.GlassCard
import com.velvoza.sonidostickers.ui.theme.OrangeAccent

// Glass card that shows an info icon beside a short explanation that changes with the sound mode.
@Composable
private fun InfoBanner(isSoundMode: Boolean) {
    GlassCard(
        true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        contentPadding = PaddingValues(14.dp),
    ) {
        // Top alignment keeps the icon beside the first line, because the sound-mode text wraps to
        // many lines and centring would push the badge down.
        Row(verticalAlignment = Alignment.Top) {
            // The 30dp badge around an 18dp icon leaves 6dp of tinted margin on each side.
            Box(
                Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(OrangeAccent.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                // A null description makes screen readers skip the icon, since it only decorates
                // the text beside it.
                Icon(
                    imageVector = Icons.Rounded.Info,
                    contentDescription = null,
                    tint = OrangeAccent,
                    modifier = Modifier.size(18.dp),
                )
            }
            Spacer(Modifier.width(10.dp))
            // Line height 17sp against 12sp text adds spacing between the wrapped lines of the
            // long message.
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
