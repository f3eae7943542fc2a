package com.velvoza.sonidostickers.sound

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velvoza.sonidostickers.ui.theme.cyanPrimary
import com.velvoza.sonidostickers.ui.theme.fuchsiaAccent
import com.velvoza.sonidostickers.ui.theme.purplePrimary
import kotlin.math.max

// This part of the SoundStickerScreen file holds the waveform drawing composable
// and two plain helpers: one formats a duration in seconds, the other opens WhatsApp.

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
        // Clamping to at least 1 ms avoids dividing by zero when the total is 0 or negative; the
        // selection then clamps into 0..1.
        val safeTotal = max(1L, totalMs)
        val selStartNorm = (selectionStart.toFloat() / safeTotal.toFloat()).coerceIn(0f, 1f)
        val selEndNorm = (selectionEnd.toFloat() / safeTotal.toFloat()).coerceIn(0f, 1f)

        val barWidth = size.width / peaks.size.toFloat()
        val centerY = size.height / 2f

        for (i in peaks.indices) {
            // Position of the bar's left edge as a fraction, e.g. 100 peaks, i = 25 gives 0.25.
            val pos = i.toFloat() / peaks.size.toFloat()
            val insideSelection = pos in selStartNorm..selEndNorm
            
            // Leaves 8 px of vertical margin and keeps silent bars at least 2 px tall, e.g. peak
            // 0.5 on a 200 px canvas gives 96 px.
            val barHeightFraction = (peaks[i] * (size.height - 8f)).coerceAtLeast(2f)
            
            drawRect(
                color = if (insideSelection) Color.Transparent else inactive,
                topLeft = Offset(i * barWidth, centerY - barHeightFraction / 2f),
                size = androidx.compose.ui.geometry.Size((barWidth - 1f).coerceAtLeast(1f), barHeightFraction)
            )
            
            if (insideSelection) {
                // With default bounds the gradient spans the whole canvas height, so colour
                // follows vertical position, not each bar's height.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(cyanPrimary, purplePrimary, fuchsiaAccent),
                    ),
                    topLeft = Offset(i * barWidth, centerY - barHeightFraction / 2f),
                    size = androidx.compose.ui.geometry.Size((barWidth - 1f).coerceAtLeast(1f), barHeightFraction),
                )
            }
        }
    }
}

/**
 * Uses the default locale, so 1500 ms may show as "1.5s" or "1,5s".
 */
fun formatSeconds(ms: Long): String = String.format("%.1fs", ms / 1000.0)

private fun openWhatsApp(context: Context) {
    val pm = context.packageManager
    // Falls back to the business package when the regular app is missing.
    val intent =
        pm.getLaunchIntentForPackage("com.whatsapp")
            ?: pm.getLaunchIntentForPackage("com.whatsapp.w4b")
    if (intent != null) {
        // Needed when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } else {
        Toast.makeText(context, "WhatsApp no está instalado", Toast.LENGTH_LONG).show()
    }
}
