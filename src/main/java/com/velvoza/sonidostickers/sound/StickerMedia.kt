/*
 * Decodes sticker media and audio for the rest of the package. Images, GIFs, animated WebPs and
 * videos become StickerSource frames scaled by fit into a SIZE square. Any audio track becomes
 * mono 16-bit PCM in a cache file described by DecodedAudio. Image bytes go through decodeBytes,
 * which tries to split a GIF or animated WebP into one-image RawFrames and replays them on a
 * canvas in compose; anything else goes to ImageDecoder. Audio goes through decode, which pumps a
 * MediaExtractor into a MediaCodec, downmixes, resamples to RATE and hands the samples to store;
 * readPcmWindow relies on that file layout.
 */
package com.velvoza.sonidostickers.sound

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.velvoza.sonidostickers.net.AudioStickersClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Decodifica stickers (imagen, GIF, WebP animado o video) a fotogramas de 512x512 y audios a PCM
 * mono de 16 bits a [RATE] Hz, guardado en un archivo de la caché.
 */
object StickerMedia {
    /**
     * Tied to the encoder's constant, so the frames that fit produces and the size the encoder
     * works at cannot drift apart.
     */
    private const val SIZE = Mp4StickerEncoder.SIZE
    /** Mp4StickerEncoder reads the PCM at this rate. */
    private const val RATE = 44_100
    /**
     * Number of waveform buckets store computes; each holds the largest absolute sample in its
     * slice, scaled to 0..1.
     */
    private const val PEAKS = 100
    /**
     * Caps both video sampling and compose: frames starting at or after this much elapsed time are
     * dropped.
     */
    private const val MAX_ANIM_MS = 5_000
    /**
     * Sampling step for video, and the minimum length compose lets a frame reach before it starts
     * a new one.
     */
    private const val FRAME_MS = 100

    /** One encoded frame drawn at (x, y); dispose: 0 keeps it, 1 clears its area, 2 restores the previous canvas. */
    private class RawFrame(val image: ByteArray, val x: Int, val y: Int, val durationMs: Int, val blend: Boolean, val dispose: Int)
    /**
     * Width and height are the logical canvas size from the file header, which can be larger than
     * any single frame.
     */
    private class RawAnimation(val width: Int, val height: Int, val frames: List<RawFrame>)

    /** A video (its type from the content resolver, as the system picker gives it) is read as [decodeVideo] reads it. */
    fun decodeSticker(context: Context, uri: Uri): StickerSource =
        if (context.contentResolver.getType(uri)?.startsWith("video/") == true) decodeVideo(context, uri) else decodeBytes(
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("No se pudo leer la imagen")
        )

    /** http(s) addresses are downloaded first; file:// and content:// are read directly. */
    fun decodeStickerFromUrl(context: Context, url: String): StickerSource {
        if (!url.startsWith("http")) return decodeSticker(context, Uri.parse(url))
        // A nanoTime name keeps concurrent downloads from writing to the same file.
        val tmp = File(context.cacheDir, "sticker_${System.nanoTime()}.tmp")
        try {
            AudioStickersClient.downloadTo(url, tmp)
            return decodeBytes(tmp.readBytes())
        } finally {
            // Runs whether the download or the decode throws, so no temp file is left in the
            // cache.
            tmp.delete()
        }
    }

    /** Takes a frame every [FRAME_MS] from the first [MAX_ANIM_MS] of the video. */
    fun decodeVideo(context: Context, uri: Uri): StickerSource {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // A missing or unreadable duration becomes 0, which the coerceAtLeast below turns into
            // a single frame at time 0.
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            // Example: a 12 s video is capped at 5000 ms, giving times 0, 100, …, 4900, so 50
            // frames; a 250 ms video gives 0, 100 and 200.
            val frames = (0L until min(durationMs, MAX_ANIM_MS.toLong()).coerceAtLeast(1L) step FRAME_MS.toLong()).mapNotNull {
                // getFrameAtTime takes microseconds, hence the * 1000; times that yield no frame
                // are dropped by mapNotNull.
                retriever.getFrameAtTime(it * 1000, MediaMetadataRetriever.OPTION_CLOSEST)?.let(::fit)
            }
            check(frames.isNotEmpty()) { "No se pudo leer el video" }
            // Every frame gets FRAME_MS, matching the sampling step.
            return if (frames.size == 1) StickerSource.Static(frames[0]) else StickerSource.Animated(frames, List(frames.size) { FRAME_MS })
        } finally {
            retriever.release()
        }
    }

    /**
     * runCatching turns any setDataSource or format error into false.
     */
    fun hasAudioTrack(context: Context, uri: Uri): Boolean = runCatching {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            audioTrack(extractor) >= 0
        } finally {
            extractor.release()
        }
    }.getOrDefault(false)

    /**
     * The lambda runs on the extractor inside decode's try, so a failing setDataSource still
     * releases it.
     */
    fun decodeAudio(context: Context, uri: Uri, name: String): DecodedAudio =
        decode(context, name) { setDataSource(context, uri, null) }

    fun decodeAudioFromFile(context: Context, file: File, name: String): DecodedAudio =
        decode(context, name) { setDataSource(file.absolutePath) }

    /** The extractor reads http(s), file:// and content:// addresses itself. */
    fun decodeAudioFromUrl(context: Context, url: String, name: String): DecodedAudio =
        decodeAudio(context, Uri.parse(url), name)

    /** Bounds are clamped to the audio; a missing file or an empty window gives an empty array. */
    fun readPcmWindow(audio: DecodedAudio, startMs: Long, endMs: Long): ShortArray {
        // Each mono sample takes two bytes in the file store writes, so halving the length gives
        // the sample count.
        val total = audio.file.length() / 2
        // Example: at 44100 Hz, startMs 1000 gives sample 44100, which is byte 88200 in the file.
        val from = (startMs * audio.sampleRate / 1000).coerceIn(0L, total)
        // Clamping to at least from makes a reversed window (endMs before startMs) come out empty.
        val to = (endMs * audio.sampleRate / 1000).coerceIn(from, total)
        if (to == from) return ShortArray(0)
        val bytes = ByteArray(((to - from) * 2).toInt())
        RandomAccessFile(audio.file, "r").use { it.seek(from * 2); it.readFully(bytes) }
        // Little-endian to match how store wrote the samples.
        return ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    }

    /**
     * Picks the first track whose MIME type starts with "audio/"; -1 when there is none.
     */
    private fun audioTrack(extractor: MediaExtractor): Int = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
    } ?: -1

    private fun decode(context: Context, name: String, open: MediaExtractor.() -> Unit): DecodedAudio {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            // Called inside the try so the extractor is released even when opening the source
            // fails.
            extractor.open()
            val track = audioTrack(extractor)
            check(track >= 0) { "El archivo no contiene audio" }
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            // Kept in codec right away so the finally releases the decoder even if configure or
            // start throws.
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()
            // Starting values from the track; INFO_OUTPUT_FORMAT_CHANGED below replaces them when
            // the decoded output differs.
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Starts at 65536 samples and grows as output arrives.
            var pcm = ShortArray(1 shl 16)
            var count = 0
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    // The 10 ms timeouts on both sides keep the loop alternating between feeding
                    // input and draining output instead of blocking on one.
                    val inIx = decoder.dequeueInputBuffer(10_000)
                    if (inIx >= 0) {
                        val size = extractor.readSampleData(decoder.getInputBuffer(inIx)!!, 0)
                        // readSampleData goes negative at the end of the track; that buffer is
                        // then queued empty with END_OF_STREAM, so the decoder flushes and later
                        // marks its last output.
                        inputDone = size < 0
                        val flags = if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                        // max and coerceAtLeast keep the size and timestamp non-negative on that
                        // final empty buffer.
                        decoder.queueInputBuffer(inIx, 0, max(size, 0), extractor.sampleTime.coerceAtLeast(0L), flags)
                        extractor.advance()
                    }
                }
                val outIx = decoder.dequeueOutputBuffer(info, 10_000)
                if (outIx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val out = decoder.outputFormat
                    if (out.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    if (out.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outIx >= 0) {
                    // The window is narrowed to offset..offset+size and sliced so index 0 is the
                    // first valid byte, then read as 16-bit little-endian samples.
                    val samples = decoder.getOutputBuffer(outIx)!!.apply { position(info.offset); limit(info.offset + info.size) }
                        .slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    // Samples are interleaved, so dividing by channels gives frames; 4096 stereo
                    // samples make 2048 frames.
                    val frames = samples.remaining() / channels
                    // Grows to double the size, or to exactly what is needed when one buffer is
                    // larger than that.
                    if (count + frames > pcm.size) pcm = pcm.copyOf(max(pcm.size * 2, count + frames))
                    // The channels of each frame are averaged into one mono sample.
                    for (i in 0 until frames) {
                        var sum = 0
                        for (c in 0 until channels) sum += samples.get(i * channels + c)
                        // Example: a stereo frame of 1000 and -3000 sums to -2000 and becomes
                        // -1000.
                        pcm[count++] = (sum / channels).toShort()
                    }
                    // The buffer goes back to the codec before the end check, so the final buffer
                    // is returned too.
                    decoder.releaseOutputBuffer(outIx, false)
                    // The loop only ends when the decoder flags its last output buffer.
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                }
            }
            return store(context, resample(pcm, count, rate), name)
        } finally {
            // stop can throw if the codec never started; runCatching lets release run regardless.
            codec?.run { runCatching { stop() }; release() }
            extractor.release()
        }
    }

    /** Linear interpolation to [RATE]: 48_000 samples at 48 kHz give 44_100. */
    private fun resample(src: ShortArray, count: Int, rate: Int): ShortArray {
        // At the target rate the samples are only trimmed to count.
        if (rate == RATE) return src.copyOf(count)
        // Output length is count * RATE / rate, computed in Long so long tracks do not overflow;
        // 48_000 samples at 48 kHz give 44_100.
        return ShortArray((count.toLong() * RATE / rate).toInt()) { i ->
            val pos = i.toDouble() * rate / RATE
            val j = pos.toInt()
            val a = src[j]
            (a + (src[min(j + 1, count - 1)] - a) * (pos - j)).toInt().toShort()
        }
    }

    private fun store(context: Context, pcm: ShortArray, name: String): DecodedAudio {
        val file = File(context.cacheDir, "audio_${System.nanoTime()}.pcm")
        // Little-endian shorts, the layout readPcmWindow reads back.
        file.writeBytes(ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(pcm) }.array())
        // Example: 44100 samples give buckets of 441; with fewer than PEAKS samples each bucket is
        // one sample and the buckets past the end stay 0.
        val bucket = max(1, pcm.size / PEAKS)
        val peaks = FloatArray(PEAKS) { p ->
            var peak = 0
            for (i in p * bucket until min(pcm.size, (p + 1) * bucket)) peak = max(peak, abs(pcm[i].toInt()))
            // Dividing by 32768 keeps every peak within 0..1; a sample of -32768 gives exactly 1.
            peak / 32768f
        }
        // Duration in ms from the sample count: 88200 samples at 44100 Hz give 2000.
        return DecodedAudio(file, RATE, pcm.size * 1000L / RATE, peaks, name)
    }

    private fun decodeBytes(bytes: ByteArray): StickerSource {
        // A malformed animation falls back to the plain decoder, which shows its first frame.
        val animation = runCatching { gifFrames(bytes) ?: webpFrames(bytes) }.getOrNull()
        // Only animations with more than one frame are composed; a one-frame GIF or WebP is
        // decoded as a still image below.
        if (animation != null && animation.frames.size > 1) return compose(animation)
        val bitmap = runCatching {
            // A software allocator gives a bitmap that fit can draw on its software Canvas.
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }.getOrNull() ?: error("Formato de imagen no compatible")
        return StickerSource.Static(fit(bitmap))
    }

    /**
     * Reads n bytes at at as an unsigned little-endian integer.
     */
    private fun le(a: ByteArray, at: Int, n: Int): Int = (0 until n).fold(0) { v, i -> v or ((a[at + i].toInt() and 0xFF) shl (8 * i)) }

    /**
     * Writes the low n bytes of value, least significant first.
     */
    private fun ByteArrayOutputStream.put(value: Int, n: Int) = repeat(n) { write(value shr (8 * it)) }

    /** Each frame becomes a one-frame GIF with the global palette and its control block; null if not a GIF. */
    private fun gifFrames(b: ByteArray): RawAnimation? {
        // Checks only the "GIF" signature; the version bytes are copied unchanged into each frame.
        if (String(b, 0, 3, Charsets.US_ASCII) != "GIF") return null
        // Size of a colour table from a packed field: present when bit 0x80 is set, 3 × 2^(n+1)
        // bytes; packed 0xF7 gives 768.
        fun table(packed: Int) = if (packed and 0x80 != 0) 3 shl ((packed and 7) + 1) else 0
        // Walks a chain of length-prefixed sub-blocks up to the zero terminator and returns the
        // index just after it.
        fun skipBlocks(start: Int): Int {
            var p = start
            while (b[p].toInt() != 0) p += (b[p].toInt() and 0xFF) + 1
            return p + 1
        }
        // The 13-byte header and logical screen descriptor, plus the global colour table if there
        // is one.
        val header = 13 + table(b[10].toInt() and 0xFF)
        val frames = mutableListOf<RawFrame>()
        var control = ByteArray(0)
        var p = header
        // Dispatches on the block introducer; the trailer, or any unknown byte, ends the scan.
        while (p < b.size) when (b[p].toInt() and 0xFF) {
            // Extension blocks are skipped; a graphic control extension (label 0xF9) is kept to be
            // attached to the next image.
            0x21 -> skipBlocks(p + 2).let { end ->
                if (b[p + 1].toInt() and 0xFF == 0xF9) control = b.copyOfRange(p, end)
                p = end
            }
            0x2C -> {
                // The image descriptor is 10 bytes, then any local colour table, then one
                // code-size byte before the data sub-blocks.
                val end = skipBlocks(p + 11 + table(b[p + 9].toInt() and 0xFF))
                val out = ByteArrayOutputStream()
                // Builds a standalone GIF: signature, the frame's own width and height as the
                // screen size, the original screen fields and global table, the pending control
                // block, the descriptor with its position zeroed, the image data and a trailer.
                out.write(b, 0, 6)
                out.write(b, p + 5, 4)
                out.write(b, 10, header - 10)
                out.write(control)
                out.write(0x2C)
                out.put(0, 4)
                out.write(b, p + 5, end - p - 5)
                out.write(0x3B)
                // GIF disposal 2 (restore background) maps to 1 (clear area) and 3 (restore
                // previous) to 2; every other value keeps the frame.
                val disposal = if (control.size > 5) (control[3].toInt() shr 2) and 7 else 0
                // GIF delays are in hundredths of a second, so a delay of 5 becomes 50 ms.
                val delay = if (control.size > 5) le(control, 4, 2) * 10 else 0
                frames += RawFrame(out.toByteArray(), le(b, p + 1, 2), le(b, p + 3, 2), delay, true, if (disposal == 2) 1 else if (disposal == 3) 2 else 0)
                // Reset so a control block applies only to the image right after it.
                control = ByteArray(0)
                p = end
            }
            else -> break
        }
        return RawAnimation(le(b, 6, 2), le(b, 8, 2), frames)
    }

    /** Each ANMF frame becomes a WebP of its own (VP8X + its ALPH/VP8/VP8L chunks); null if not an animated WebP. */
    private fun webpFrames(b: ByteArray): RawAnimation? {
        // Needs the extended VP8X header with the animation bit set in its flags byte.
        if (String(b, 8, 8, Charsets.US_ASCII) != "WEBPVP8X" || b[20].toInt() and 2 == 0) return null
        val frames = mutableListOf<RawFrame>()
        // Chunks start after the 12-byte RIFF and WEBP header.
        var p = 12
        while (p + 8 <= b.size) {
            val size = le(b, p + 4, 4)
            if (String(b, p, 4, Charsets.US_ASCII) == "ANMF") {
                // ANMF payload: X/2 and Y/2 (3 bytes each), width-1, height-1, duration, a flags
                // byte, then the frame's own chunks from f + 16.
                val f = p + 8
                val out = ByteArrayOutputStream()
                out.write("RIFF".toByteArray())
                // RIFF size counts "WEBP" (4), the VP8X chunk (18) and the frame's chunks (size -
                // 16).
                out.put(22 + size - 16, 4)
                out.write("WEBPVP8X".toByteArray())
                out.put(10, 4)
                // Alpha flag only; the width-1 and height-1 copied next are the values VP8X
                // stores.
                out.put(0x10, 4)
                out.write(b, f + 6, 6)
                out.write(b, f + 16, size - 16)
                val flags = b[f + 15].toInt()
                // Offsets are stored halved, hence the * 2; a clear bit 2 means blend, and bit 1
                // set means dispose to background.
                frames += RawFrame(out.toByteArray(), le(b, f, 3) * 2, le(b, f + 3, 3) * 2, le(b, f + 12, 3), flags and 2 == 0, flags and 1)
            }
            // Odd-sized chunks carry one padding byte.
            p += 8 + size + (size and 1)
        }
        // The canvas size is stored as value - 1.
        return RawAnimation(le(b, 24, 3) + 1, le(b, 27, 3) + 1, frames)
    }

    /**
     * Replays frames on a canvas of the logical size, applying blend and disposal, and takes a
     * fitted snapshot after each draw.
     */
    private fun compose(animation: RawAnimation): StickerSource {
        val canvasBitmap = Bitmap.createBitmap(animation.width, animation.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBitmap)
        // SRC overwrites pixels, alpha included; used for non-blending frames and to restore a
        // saved canvas.
        val replace = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
        val clear = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        val frames = mutableListOf<Bitmap>()
        val durations = mutableListOf<Int>()
        var elapsed = 0
        for (raw in animation.frames) {
            if (elapsed >= MAX_ANIM_MS) break
            // Frames that fail to decode are skipped along with their disposal.
            val image = BitmapFactory.decodeByteArray(raw.image, 0, raw.image.size) ?: continue
            // Snapshot taken before drawing, so disposal 2 can put the canvas back afterwards.
            val previous = if (raw.dispose == 2) canvasBitmap.copy(Bitmap.Config.ARGB_8888, false) else null
            val x = raw.x.toFloat()
            val y = raw.y.toFloat()
            canvas.drawBitmap(image, x, y, if (raw.blend) null else replace)
            // Delays under 20 ms play as 100 ms, as browsers do.
            val duration = if (raw.durationMs < 20) 100 else raw.durationMs
            // A frame that follows one shorter than FRAME_MS is merged into it, which bounds the frame count.
            if (frames.isEmpty() || durations.last() >= FRAME_MS) {
                // fit draws into a new bitmap, so later changes to the canvas do not alter frames
                // already kept.
                frames += fit(canvasBitmap)
                durations += duration
            } else durations[durations.lastIndex] += duration
            // Example: delays of 40, 40, 40 give one frame of 40, merged to 80 and then 120; the
            // next frame starts a new entry.
            elapsed += duration
            // Clears only after the snapshot, so the frame is shown before its area is erased.
            if (raw.dispose == 1) canvas.drawRect(x, y, x + image.width, y + image.height, clear)
            if (previous != null) canvas.drawBitmap(previous, 0f, 0f, replace)
        }
        check(frames.isNotEmpty()) { "No se pudo leer la animación" }
        return if (frames.size == 1) StickerSource.Static(frames[0]) else StickerSource.Animated(frames, durations)
    }

    /** Centres the image in SIZE x SIZE on a transparent canvas, keeping its aspect ratio. */
    private fun fit(src: Bitmap): Bitmap {
        // Example: a 2:1 image is scaled to SIZE wide and SIZE/2 tall and placed SIZE/4 from the
        // top.
        val scale = min(SIZE.toFloat() / src.width, SIZE.toFloat() / src.height)
        val w = src.width * scale
        val h = src.height * scale
        return Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888).also {
            // FILTER_BITMAP_FLAG smooths the scaled pixels.
            Canvas(it).drawBitmap(src, null, RectF((SIZE - w) / 2, (SIZE - h) / 2, (SIZE + w) / 2, (SIZE + h) / 2), Paint(Paint.FILTER_BITMAP_FLAG))
        }
    }
}
