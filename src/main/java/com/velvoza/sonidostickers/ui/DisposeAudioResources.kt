/*
 * Tears down a screen's audio when its Compose effect ends: it unregisters the stop callback, then
 * releases the recorder and the player.
 */
package com.velvoza.sonidostickers.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import com.velvoza.sonidostickers.sound.VoiceRecorder

internal class DisposeAudioResources(
    private val stop: () -> Unit,
    private val audioRecorder: VoiceRecorder,
    private val audioPlayer: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        PlaybackHub.unregister(stop)
        audioRecorder.release()
        // Any exception from the player's release is caught and dropped.
        runCatching { audioPlayer.release() }
    }
}
