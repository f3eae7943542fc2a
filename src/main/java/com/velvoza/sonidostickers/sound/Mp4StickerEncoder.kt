/*
 * Renders a sticker frame by frame, encodes it to H.264 video and mono AAC audio with MediaCodec,
 * and writes both into an MP4 file with MediaMuxer. encode fixes the order of work: it caps the
 * PCM, derives the frame count from the audio length, encodes the whole video into memory, then
 * the audio, then interleaves both sample lists in mux. Both encoders run the same synchronous
 * loop: queue one input buffer if one frees within 10 ms, then poll one output buffer, keeping
 * only non-config payloads plus the format announced by INFO_OUTPUT_FORMAT_CHANGED. Progress runs
 * 0–0.8 for video and 0.8–0.95 for audio, then 0.96 before muxing and 1 at the end.
 */
package com.velvoza.sonidostickers.sound

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.media.AudioFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Codifica un sticker animado a MP4 (MediaCodec + MediaMuxer).
 *
 * El audio se limita a los primeros [MAX_AUDIO_MS] milisegundos.
 */
object Mp4StickerEncoder {

    private const val TAG = "Mp4StickerEncoder"
    /**
     * Together with AUDIO_RATE this gives the cap of 220,500 samples (44,100 × 5,000 / 1000).
     */
    private const val MAX_AUDIO_MS = 5_000L

    /**
     * Used both as the encoder's width and height and as the frame bitmap size; fillNv12 relies on
     * frames being exactly SIZE×SIZE.
     */
    const val SIZE = 512
    const val FPS = 15

    private const val VIDEO_MIME = "video/avc"
    private const val AUDIO_MIME = "audio/mp4a-latm"
    private const val VIDEO_BITRATE = 2_000_000
    private const val AUDIO_BITRATE = 128_000
    /**
     * Treated as samples per second for the cap and for every audio timestamp, so the PCM is
     * assumed to be mono at this rate.
     */
    private const val AUDIO_RATE = 44_100

    /**
     * Renderiza y codifica el sticker a [output] (archivo MP4).
     * Mantiene bloqueado el llamador hasta terminar: llámese desde un hilo de trabajo.
     */
    fun encode(
        source: StickerSource,
        audioSamples: ShortArray,
        background: Int,
        output: File,
        onProgress: (Float) -> Unit,
    ) {
        // Empty audio is rejected with IllegalArgumentException before any codec is created.
        require(audioSamples.isNotEmpty()) { "El fragmento de audio está vacío" }
        // The arithmetic is done in Long because MAX_AUDIO_MS is Long; only the first 220,500
        // samples are kept when the input is longer.
        val capped = if (audioSamples.size > AUDIO_RATE * MAX_AUDIO_MS / 1000) {
            audioSamples.copyOfRange(0, (AUDIO_RATE * MAX_AUDIO_MS / 1000).toInt())
        } else {
            audioSamples
        }
        // Integer division truncates: 66,150 samples give 1,500 ms and 100 samples give 2 ms.
        val audioDurationMs = capped.size * 1000L / AUDIO_RATE
        // For 1,500 ms this is 22 frames (22.5 truncated); audio shorter than about 67 ms would
        // give 0, so it is raised to 1 and the video always has a frame.
        val totalFrames = (audioDurationMs * FPS / 1000).toInt().coerceAtLeast(1)

        val video = encodeVideo(source, background, totalFrames) { p -> onProgress(0.8f * p) }
        val audio = encodeAudio(capped) { p -> onProgress(0.8f + 0.15f * p) }
        onProgress(0.96f)
        // Muxing starts only after both encoders have finished and been released, since it needs
        // both output formats.
        mux(
            videoSamples = video.first,
            videoFormat = video.second,
            audioSamples = audio.first,
            audioFormat = audio.second,
            output = output,
        )
        onProgress(1f)
    }

    private fun baseVideoFormat(): MediaFormat =
        MediaFormat.createVideoFormat(VIDEO_MIME, SIZE, SIZE).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE)
            setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
            // Requests one key frame per second, which at 15 fps is about every 15 frames.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }

    /**
     * Crea el codificador de video y lo configura. Se intenta primero con formato de entrada
     * `COLOR_FormatYUV420Flexible` y, si falla, se reintenta con
     * `COLOR_FormatYUV420SemiPlanar`. Devuelve el códec ya configurado y si quedó
     * flexible o no.
     */
    private fun createVideoCodec(): Pair<MediaCodec, Boolean> {
        // Kept nullable outside the try so the catch can release a codec that was created but
        // refused the configuration.
        var flexible: MediaCodec? = null
        try {
            flexible = MediaCodec.createEncoderByType(VIDEO_MIME)
            flexible.configure(
                baseVideoFormat().apply {
                    setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                    )
                },
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE,
            )
            // The true flag tells encodeVideo it may ask for an Image instead of a raw buffer.
            return flexible to true
        } catch (e: Throwable) {
            // The refused encoder is released before the second one is created.
            flexible?.release()
            Log.w(TAG, "YUV420Flexible no disponible, se usará YUV420SemiPlanar: ${e.message}")
        }
        // Failures here are not caught and propagate out of encode.
        val planar = MediaCodec.createEncoderByType(VIDEO_MIME)
        planar.configure(
            baseVideoFormat().apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                )
            },
            null,
            null,
            MediaCodec.CONFIGURE_FLAG_ENCODE,
        )
        return planar to false
    }

    private fun encodeVideo(
        source: StickerSource,
        background: Int,
        totalFrames: Int,
        onProgress: (Float) -> Unit,
    ): Pair<List<Sample>, MediaFormat> {
        val (codec, useFlexible) = createVideoCodec()
        // Released even when the loop throws.
        try {
            codec.start()

            val samples = mutableListOf<Sample>()
            var outputFormat: MediaFormat? = null
            val info = MediaCodec.BufferInfo()
            // A single bitmap is reused for every frame; drawColor below overwrites the previous
            // frame, so transparent parts of the source show the background rather than old
            // content.
            val frameBitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(frameBitmap)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            var submittedFrames = 0
            var inputDone = false
            var outputDone = false

            while (!outputDone) {
                if (!inputDone) {
                    // Waits up to 10,000 µs; a negative index means no buffer was free, and the
                    // loop falls through to drain output, which frees input buffers.
                    val inIx = codec.dequeueInputBuffer(10_000)
                    if (inIx >= 0) {
                        if (submittedFrames < totalFrames) {
                            // Frame 7, for example, maps to 7 × 1000 / 15 = 466 ms.
                            val elapsedMs = (submittedFrames * 1000L / FPS).toInt()
                            canvas.drawColor(background)
                            canvas.drawBitmap(source.frameAt(elapsedMs), 0f, 0f, paint)
                            // Frame 7 gets 466,666 µs; timestamps are spaced evenly from the frame
                            // index, not from wall time.
                            val pts = submittedFrames * 1_000_000L / FPS
                            // getInputImage may return null, in which case even a flexible codec
                            // is fed through the NV12 path.
                            val inputImage = if (useFlexible) codec.getInputImage(inIx) else null
                            if (inputImage != null) {
                                fillYuvImage(inputImage, frameBitmap)
                                // 512 × 512 × 3 / 2 = 393,216 bytes: the full Y plane plus
                                // quarter-size U and V.
                                codec.queueInputBuffer(inIx, 0, SIZE * SIZE * 3 / 2, pts, 0)
                            } else {
                                val inputBuffer = codec.getInputBuffer(inIx)!!
                                fillNv12(inputBuffer, frameBitmap)
                                codec.queueInputBuffer(inIx, 0, SIZE * SIZE * 3 / 2, pts, 0)
                            }
                            submittedFrames++
                            onProgress(submittedFrames.toFloat() / totalFrames)
                        } else {
                            // End of stream is stamped one frame after the last one, e.g. 22
                            // frames give 1,466,666 µs.
                            val pts = totalFrames * 1_000_000L / FPS
                            codec.queueInputBuffer(inIx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        }
                    }
                }

                val outIx = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    outIx >= 0 -> {
                        // Codec-config buffers are dropped because the muxer gets that data
                        // through the output format passed to addTrack.
                        if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            val buffer = codec.getOutputBuffer(outIx)!!
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            // The bytes are copied because the codec reuses the buffer once
                            // releaseOutputBuffer is called.
                            val data = ByteArray(info.size)
                            buffer.get(data)
                            samples += Sample(data, info.presentationTimeUs, info.flags)
                        }
                        codec.releaseOutputBuffer(outIx, false)
                        // A buffer flagged end of stream is still stored above if it carries data.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
                    }
                    // Other negative codes, such as try-again-later, are ignored and the loop
                    // simply polls again.
                    outIx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> outputFormat = codec.outputFormat
                }
            }
            codec.stop()
            // Throws IllegalStateException if no format ever arrived; the finally block still
            // releases the codec.
            val resolvedFormat = outputFormat
                ?: error("El codificador de video no entregó formato")
            Log.d(TAG, "Video codificado: ${samples.size} muestras, $submittedFrames fotogramas")
            return samples to resolvedFormat
        } finally {
            codec.release()
        }
    }

    /**
     * Rellena un [Image] YUV_420_888 con el contenido del [bitmap], respetando el
     * rowStride y el pixelStride de cada plano.
     */
    private fun fillYuvImage(image: Image, bitmap: Bitmap) {
        // Dimensions come from the Image, so the bitmap must be at least that large or getPixels
        // throws.
        val width = image.width
        val height = image.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        val yRowStride = yPlane.rowStride
        val yPixelStride = yPlane.pixelStride
        val uRowStride = uPlane.rowStride
        val uPixelStride = uPlane.pixelStride
        val vRowStride = vPlane.rowStride
        val vPixelStride = vPlane.pixelStride

        for (j in 0 until height) {
            var yIndex = j * yRowStride
            val rowOffset = j * width
            for (i in 0 until width) {
                val c = pixels[rowOffset + i]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                // Integer BT.601 limited range: white (255,255,255) gives (56,100 + 128) >> 8 =
                // 219, plus 16 = 235; black gives 16.
                val y = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255)
                // Absolute put leaves the buffer position untouched; stepping by row and pixel
                // stride skips any row padding the codec uses.
                yBuffer.put(yIndex, y.toByte())
                yIndex += yPixelStride
            }
        }
        // Each 2×2 block of pixels is averaged into one U and one V sample, giving 4:2:0
        // subsampling.
        for (j in 0 until height step 2) {
            var uIndex = (j / 2) * uRowStride
            var vIndex = (j / 2) * vRowStride
            for (i in 0 until width step 2) {
                var r = 0
                var g = 0
                var b = 0
                for (dj in 0..1) for (di in 0..1) {
                    val c = pixels[(j + dj) * width + (i + di)]
                    r += (c shr 16) and 0xFF
                    g += (c shr 8) and 0xFF
                    b += c and 0xFF
                }
                r /= 4; g /= 4; b /= 4
                // For white, −38 − 74 + 112 = 0, so both U and V come out at the neutral 128.
                val u = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255)
                val v = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255)
                uBuffer.put(uIndex, u.toByte())
                // With a pixel stride of 2 the U and V buffers are interleaved views, and each
                // write skips over the other plane's byte.
                vBuffer.put(vIndex, v.toByte())
                uIndex += uPixelStride
                vIndex += vPixelStride
            }
        }
    }

    /** Rellena un buffer de entrada NV12 (Y completo + UV intercalado) desde [bitmap]. */
    private fun fillNv12(buffer: ByteBuffer, bitmap: Bitmap) {
        // Uses SIZE rather than any stride from the codec, so the layout is assumed tightly packed
        // with the UV plane starting right after Y at byte 262,144.
        val width = SIZE
        val height = SIZE
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // Resets position and limit; every write below uses an absolute index.
        buffer.clear()
        var index = 0
        for (j in 0 until height) {
            val rowOffset = j * width
            for (i in 0 until width) {
                val c = pixels[rowOffset + i]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                val y = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255)
                buffer.put(index++, y.toByte())
            }
        }
        for (j in 0 until height step 2) {
            for (i in 0 until width step 2) {
                var r = 0
                var g = 0
                var b = 0
                for (dj in 0..1) for (di in 0..1) {
                    val c = pixels[(j + dj) * width + (i + di)]
                    r += (c shr 16) and 0xFF
                    g += (c shr 8) and 0xFF
                    b += c and 0xFF
                }
                r /= 4; g /= 4; b /= 4
                val u = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255)
                val v = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255)
                // NV12 order puts U before V in each pair, so U lands at even offsets from 262,144
                // and V at odd ones.
                buffer.put(index++, u.toByte())
                buffer.put(index++, v.toByte())
            }
        }
    }

    private fun encodeAudio(
        pcm: ShortArray,
        onProgress: (Float) -> Unit,
    ): Pair<List<Sample>, MediaFormat> {
        val codec = MediaCodec.createEncoderByType(AUDIO_MIME)
        // Released even when configuring or the loop throws.
        try {
            // One channel at 44,100 Hz, matching how the PCM is counted elsewhere.
            val format = MediaFormat.createAudioFormat(AUDIO_MIME, AUDIO_RATE, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE)
                // Chunks are at most 2,048 samples × 2 bytes = 4,096 bytes, well under this limit.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
                setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO)
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()

            val samples = mutableListOf<Sample>()
            var outputFormat: MediaFormat? = null
            val info = MediaCodec.BufferInfo()
            val chunkSamples = 2048
            var fed = 0
            var inputDone = false
            var outputDone = false

            while (!outputDone) {
                if (!inputDone) {
                    val inIx = codec.dequeueInputBuffer(10_000)
                    if (inIx >= 0) {
                        val buffer = codec.getInputBuffer(inIx)!!
                        buffer.clear()
                        if (fed < pcm.size) {
                            val count = minOf(chunkSamples, pcm.size - fed)
                            // Samples are written as little-endian 16-bit PCM into a temporary
                            // array, then copied into the codec buffer.
                            val chunk = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
                            chunk.asShortBuffer().put(pcm, fed, count)
                            buffer.put(chunk.array())
                            // Timestamps follow the samples already fed, e.g. the second chunk
                            // starts at 2,048 × 1,000,000 / 44,100 = 46,439 µs.
                            val pts = fed * 1_000_000L / AUDIO_RATE
                            codec.queueInputBuffer(inIx, 0, count * 2, pts, 0)
                            fed += count
                            onProgress(fed.toFloat() / pcm.size)
                        } else {
                            // End of stream is stamped at the total duration, e.g. 66,150 samples
                            // give 1,500,000 µs.
                            val pts = pcm.size * 1_000_000L / AUDIO_RATE
                            codec.queueInputBuffer(inIx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        }
                    }
                }

                val outIx = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    outIx >= 0 -> {
                        // AAC config data is skipped here too and reaches the muxer through the
                        // output format.
                        if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            val buffer = codec.getOutputBuffer(outIx)!!
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            val data = ByteArray(info.size)
                            buffer.get(data)
                            samples += Sample(data, info.presentationTimeUs, info.flags)
                        }
                        codec.releaseOutputBuffer(outIx, false)
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
                    }
                    outIx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> outputFormat = codec.outputFormat
                }
            }
            codec.stop()
            return samples to (outputFormat ?: error("El codificador de audio no entregó formato"))
        } finally {
            codec.release()
        }
    }

    private fun mux(
        videoSamples: List<Sample>,
        videoFormat: MediaFormat,
        audioSamples: List<Sample>,
        audioFormat: MediaFormat,
        output: File,
    ) {
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Released even when a track or a sample is refused.
        try {
            // Both tracks must be added before start; MediaMuxer rejects addTrack afterwards.
            val videoTrack = muxer.addTrack(videoFormat)
            val audioTrack = muxer.addTrack(audioFormat)
            muxer.start()

            // Entrelaza por orden de presentación.
            var vi = 0
            var ai = 0
            val info = MediaCodec.BufferInfo()
            // A merge of two lists already sorted by timestamp; it ends when both are exhausted.
            while (vi < videoSamples.size || ai < audioSamples.size) {
                // Ties go to video: with video at 0 µs and audio at 0 µs, the video sample is
                // written first.
                val takeVideo = ai >= audioSamples.size ||
                    (vi < videoSamples.size && videoSamples[vi].ptsUs <= audioSamples[ai].ptsUs)
                if (takeVideo) {
                    val s = videoSamples[vi++]
                    // Flags are passed through so key-frame markers reach the container.
                    info.set(0, s.data.size, s.ptsUs, s.flags)
                    muxer.writeSampleData(videoTrack, ByteBuffer.wrap(s.data), info)
                } else {
                    val s = audioSamples[ai++]
                    info.set(0, s.data.size, s.ptsUs, s.flags)
                    muxer.writeSampleData(audioTrack, ByteBuffer.wrap(s.data), info)
                }
            }
            // stop finalizes the file; if it throws, release still runs.
            muxer.stop()
        } finally {
            muxer.release()
        }
    }

    /**
     * Holds a copied encoded payload with its presentation time in microseconds and the codec's
     * buffer flags.
     */
    private class Sample(val data: ByteArray, val ptsUs: Long, val flags: Int)
}
