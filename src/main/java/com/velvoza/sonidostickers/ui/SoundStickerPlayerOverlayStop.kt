/*
 * Stop callback that pauses the given ExoPlayer by clearing playWhenReady, without releasing it.
 */
package com.velvoza.sonidostickers.ui

import androidx.media3.exoplayer.ExoPlayer

internal class SoundStickerPlayerOverlayStop(
    private val exoPlayer: ExoPlayer,
) : () -> Unit {
    override fun invoke() {
        exoPlayer.playWhenReady = false
    }
}
