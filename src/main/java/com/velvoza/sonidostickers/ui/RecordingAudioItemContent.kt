/*
 * Draws the heading block of the saved-sounds section: a title and subtitle beside a button that
 * forwards taps to onAddAudio. All state comes from the caller, and the composable keeps none of
 * its own. While isRecordingAudio is true it adds a second row with a red dot, a prompt and a stop
 * button wired to onStopVoice. The caller must flip that flag to show or hide the row.
 */
package com.velvoza.sonidostickers.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvoza.sonidostickers.ui.theme.PurpleCyanGradient
import com.velvoza.sonidostickers.ui.theme.SunsetGradient

/**
 * Each recomposition rebuilds the layout from the three parameters alone, and both lambdas are
 * handed to the buttons unchanged.
 */
@Composable
internal fun RecordingAudioItemContent(
        isRecordingAudio: Boolean,
        onAddAudio: () -> Unit,
        onStopVoice: () -> Unit
) {
    Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(6.dp))
        Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
        ) {
            // Weight 1 gives this column all the width left after the spacer and button are
            // measured, so a long subtitle wraps instead of squeezing the button.
            Column(Modifier.weight(1f)) {
                Text(
                        "Mis audios",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Black
                )
                Text(
                        "Tu biblioteca de sonidos: guárdalos una vez y reutilízalos en tus stickers.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                )
            }
            // Keeps a fixed 10 dp gap between the text and the add button even when the subtitle
            // fills its column.
            Spacer(Modifier.width(10.dp))
            GradientButton(
                    "Añadir sonido",
                    icon = Icons.Rounded.Add,
                    height = 42.dp,
                    gradient = PurpleCyanGradient,
                    onClick = onAddAudio
            )
        }
        // Nothing here sets the flag. Pressing stop only calls onStopVoice, and this row goes away
        // only when the caller recomposes with false.
        if (isRecordingAudio) {
            Spacer(Modifier.height(10.dp))
            Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
            ) {
                // Red dot marking an active recording
                Box(Modifier.size(10.dp).clip(CircleShape).background(Color(0xFFFF3B30)))
                Spacer(Modifier.width(8.dp))
                // Weight 1 lets the prompt fill the free space, which pushes the stop button to
                // the row's trailing edge.
                Text(
                        "Grabando... habla ahora",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f)
                )
                GradientButton(
                        "Detener",
                        icon = Icons.Rounded.Stop,
                        height = 38.dp,
                        gradient = SunsetGradient,
                        onClick = onStopVoice
                )
            }
        }
    }
}
