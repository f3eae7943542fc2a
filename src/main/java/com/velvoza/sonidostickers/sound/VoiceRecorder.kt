/*
 * Records the microphone into a WAV file in the cache. start opens an AudioRecord and spawns a
 * worker thread that writes a 44-byte placeholder, streams little-endian samples after it, and
 * fills in the real header when the loop ends. stop clears the flag, waits for the worker and
 * returns the file only if it holds audio. The recording flag is the only state shared with the
 * worker; record, worker and file are used only by the caller. start calls release first, so
 * starting again discards a take in progress.
 */
package com.velvoza.sonidostickers.sound

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

/**
 * Graba el micrófono a un WAV mono de 16 bits en la caché (AudioRecord en un hilo propio).
 */
class VoiceRecorder(private val context: Context) {
    private var record: AudioRecord? = null
    private var worker: Thread? = null
    private var file: File? = null
    /**
     * Volatile so the worker thread sees stop clearing it.
     */
    @Volatile private var recording = false

    /** Returns the file being written, or null when the microphone could not be opened. */
    @SuppressLint("MissingPermission")
    fun start(): File? {
        release()
        // At least 4096 bytes, even when the platform reports a smaller minimum.
        val bufferSize = max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096)
        val rec = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        }.getOrNull() ?: return null
        // A recorder that did not initialise, failed to start or is not actually recording is
        // released and reported as null.
        if (rec.state != AudioRecord.STATE_INITIALIZED || runCatching { rec.startRecording() }.isFailure ||
            rec.recordingState != AudioRecord.RECORDSTATE_RECORDING
        ) {
            rec.release()
            return null
        }
        val out = File(context.cacheDir, "voz_${System.currentTimeMillis()}.wav")
        record = rec
        file = out
        recording = true
        worker = Thread {
            RandomAccessFile(out, "rw").use { raf ->
                raf.setLength(0)
                // Placeholder for the header, which is written once the data length is known.
                raf.write(ByteArray(44))
                val samples = ShortArray(bufferSize / 2)
                val bytes = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN)
                while (recording) {
                    val n = rec.read(samples, 0, samples.size)
                    // A negative read is an error code; the loop stops, but the header is still
                    // written for what was captured.
                    if (n < 0) break
                    bytes.clear()
                    bytes.asShortBuffer().put(samples, 0, n)
                    raf.write(bytes.array(), 0, n * 2)
                }
                raf.seek(0)
                // The data length is whatever follows the 44 header bytes.
                raf.write(wavHeader((raf.length() - 44).toInt()))
            }
        }.apply { start() }
        return out
    }

    /** Ends the recording; null when nothing was recorded. */
    fun stop(): File? {
        val rec = record ?: return null
        recording = false
        runCatching { rec.stop() }
        // Waits until the worker has written the header and closed the file, so the length check
        // below sees the finished file.
        worker?.join()
        worker = null
        rec.release()
        record = null
        val out = file
        file = null
        // Longer than 44 bytes means at least some audio beyond the header.
        if (out != null && out.length() > 44) return out
        out?.delete()
        return null
    }

    /** Stops a running recording and deletes its file. */
    fun release() {
        // stop returns null when nothing was recording or nothing was captured, so there is then
        // nothing to delete.
        stop()?.delete()
    }

    private fun wavHeader(dataBytes: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + dataBytes); put("WAVEfmt ".toByteArray())
        // PCM format 1, one channel, RATE samples per second, RATE * 2 bytes per second, 2-byte
        // blocks, 16 bits per sample.
        putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(dataBytes)
    }.array()

    private companion object {
        const val RATE = 44_100
    }
}
