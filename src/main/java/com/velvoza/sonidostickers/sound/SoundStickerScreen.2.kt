package com.velvoza.sonidostickers.sound

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.velvoza.sonidostickers.ui.pressable

// Draws one draft sticker thumbnail with its preview image and a remove button.
@Composable
private fun DraftThumb(
    draft: SoundStickerController.Draft,
    isDarkMode: Boolean,
    onRemove: () -> Unit,
) {
    Box(modifier = Modifier.size(86.dp)) {
        // Translucent white on dark and translucent black on light tint whatever lies beneath. The
        // border repeats the 18dp shape so it follows the clipped corners.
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
            // Only the first frame of the source is shown. Fit keeps its aspect ratio inside the
            // 8dp inset.
            Image(
                bitmap = draft.source.firstFrame.asImageBitmap(),
                contentDescription = draft.label,
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }

        // Declared after the thumbnail so the Box draws it on top, over the thumbnail's top-right
        // corner within the same 86dp bounds.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(24.dp)
                .clip(CircleShape)
                .background(Color(0xCC101018))
                .pressable { onRemove() },
            contentAlignment = Alignment.Center
        ) {
            // Screen readers announce "Quitar" as the remove button's label.
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = "Quitar",
                modifier = Modifier.size(15.dp),
                tint = Color.White
            )
        }
    }
}
