/*
 * Gives stopping playback as a plain function value that halts the player and marks no audio as
 * playing.
 */
package com.velvoza.sonidostickers.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal class StopAudioAction(
    private val audioPlayer: MediaPlayer,
    private val playingAudioIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Any exception from stop is swallowed, so the ID below is still cleared.
        runCatching { audioPlayer.stop() }
        playingAudioIdState.value = null
    }
}
