/*
 * Releases the preview MediaPlayer when its DisposableEffect ends, discarding any exception that
 * release throws.
 */
package com.velvoza.sonidostickers

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

internal class PreviewPlayerDisposable(
    private val previewPlayer: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { previewPlayer.release() }
    }
}
