package com.velvoza.sonidostickers.sound

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvoza.sonidostickers.ui.pressable
import com.velvoza.sonidostickers.ui.theme.PurplePrimary

// Rounded, pressable pill with a music note icon, the clip name and its formatted duration.
@Composable
private fun LibraryAudioChip(
    name: String,
    durationMs: Long,
    selected: Boolean,
    isDarkMode: Boolean,
    onClick: () -> Unit
) {
    // Translucent overlays tint whatever is behind the chip: white at about 8% alpha in dark mode,
    // black at about 4% in light mode.
    val surface        = if (isDarkMode) Color(0x14FFFFFF) else Color(0x0A000000)
    val borderInactive = if (isDarkMode) Color(0x22FFFFFF) else Color(0x11000000)
    val onSurfaceVar   = MaterialTheme.colorScheme.onSurfaceVariant

    // Clip comes before background so the fill follows the rounded corners, and the border repeats
    // the same shape. Pressable sits before padding, so the padded area is tappable too. The 200dp
    // cap keeps long names from widening the chip.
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
        // The icon is decorative; the name beside it carries the meaning.
        Icon(
            imageVector = Icons.Rounded.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (selected) PurplePrimary else onSurfaceVar
        )
        Spacer(Modifier.width(8.dp))
        Column {
            // One line with an ellipsis keeps the chip's height fixed when a name exceeds the
            // width cap.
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
