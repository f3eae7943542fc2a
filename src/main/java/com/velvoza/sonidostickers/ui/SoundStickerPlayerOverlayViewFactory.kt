/*
 * Creates a PlayerView bound to the given ExoPlayer, with playback controls hidden.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class SoundStickerPlayerOverlayViewFactory(
    private val exoPlayer: ExoPlayer,
) : (Context) -> PlayerView {
    override fun invoke(ctx: Context): PlayerView {
        return PlayerView(ctx).apply {
            player = exoPlayer
            useController = false
            // RESIZE_MODE_FIT keeps the video's aspect ratio and fits it inside the view instead
            // of cropping.
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }
}
