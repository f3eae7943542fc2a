/*
 * Plays 16-bit mono PCM samples through a streaming AudioTrack on a background thread and reports
 * natural completion on the main thread. play() calls stop() first, so any earlier preview is
 * halted before the new one starts. The volatile playing flag is shared by both threads: stop()
 * clears it, then pauses and flushes the track.
 */
package com.velvoza.sonidostickers.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import kotlin.math.max
import kotlin.math.min

class AudioPreviewPlayer {
    private var worker: Thread? = null
    private var track: AudioTrack? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var playing = false

    fun play(samples: ShortArray, sampleRate: Int, onFinished: () -> Unit) {
        stop()
        // Empty input calls onFinished synchronously on the caller's thread, and no worker thread
        // is started.
        if (samples.isEmpty()) {
            onFinished()
            return
        }
        playing = true
        worker = Thread {
            val minBuffer = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            val audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minBuffer, 8192),
                AudioTrack.MODE_STREAM,
            )
            track = audioTrack
            try {
                audioTrack.play()
                var offset = 0
                while (playing && offset < samples.size) {
                    // Writing at most 2048 samples per call lets the loop notice stop() between
                    // writes; 5000 samples are written as 2048, 2048 and then 904.
                    val count = min(2048, samples.size - offset)
                    val written = audioTrack.write(samples, offset, count)
                    // A zero or negative result from write ends playback.
                    if (written <= 0) break
                    offset += written
                }
            } catch (e: Throwable) {
                // Playback errors end the preview quietly; cleanup below still runs.
            } finally {
                runCatching {
                    if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) audioTrack.stop()
                }
                audioTrack.release()
                track = null
                // onFinished is posted only when playback ends without stop(); stop() has already
                // cleared the flag, so it triggers no callback.
                val wasPlaying = playing
                playing = false
                if (wasPlaying) mainHandler.post(onFinished)
            }
        }.apply { start() }
    }

    fun stop() {
        playing = false
        track?.let { audioTrack ->
            runCatching {
                audioTrack.pause()
                audioTrack.flush()
            }
        }
        // This waits at most 400 ms, so the worker may still be running after stop() returns.
        worker?.join(400)
        worker = null
    }
}
