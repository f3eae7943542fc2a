/*
 * Cleans up a player overlay when its Compose effect leaves: dispose unregisters the stop callback
 * from PlaybackHub before releasing the ExoPlayer.
 */
package com.velvoza.sonidostickers.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class SoundStickerPlayerOverlayDisposable(
    private val stop: () -> Unit,
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        PlaybackHub.unregister(stop)
        exoPlayer.release()
    }
}
