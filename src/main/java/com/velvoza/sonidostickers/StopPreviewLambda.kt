/*
 * Callable wrapper that stops preview playback by passing the player, its playing flag and the
 * active audio token to stopPreviewPlayback.
 */
package com.velvoza.sonidostickers

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal class StopPreviewLambda(
    private val previewPlayer: MediaPlayer,
    private val previewPlaying: MutableState<Boolean>,
    private val activeAudioToken: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        stopPreviewPlayback(previewPlayer, previewPlaying, activeAudioToken)
    }
}
