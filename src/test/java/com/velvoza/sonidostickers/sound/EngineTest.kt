/*
 * Runs the sound engine under Robolectric with shadow codecs that copy each buffer unchanged, so
 * the expected lengths and bytes below follow directly from the input sizes. Helpers build the
 * inputs: audio() registers PCM tracks with the shadow extractor and image() writes PNGs. The
 * controller and the exporter finish their work later and report through properties such as audio,
 * savedPack and errorMessage, so each step polls with until(), which also drains the main looper.
 * The codecs are registered before every test. The tests cover decoding and resampling, MP4 export
 * and sharing, refusal of empty audio, static and animated pack saving, pack-size limits and ZIP
 * export of a folder.
 */
package com.velvoza.sonidostickers.sound

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.velvoza.sonidostickers.sticker.LocalPackStore
import com.velvoza.sonidostickers.sticker.StickerBackgroundMode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The engine under Robolectric: codecs pass bytes through, so "AAC" here is plain PCM and the MP4 holds NV12 frames + PCM. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * Application context shared by every helper; all fixture files go under its cacheDir.
     */
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Registered as both decoder and encoder, so "decoding" or "encoding" this MIME type leaves
     * the raw PCM as it is.
     */
    private val aac = "audio/mp4a-latm"
    /**
     * One NV12 frame at 512x512: a full luma plane plus a half-size interleaved chroma plane,
     * 512*512*3/2 = 393,216 bytes. It is also the unit for the expected MP4 length.
     */
    private val frameBytes = 512 * 512 * 3 / 2

    @Before fun codecs() {
        // Copies the whole input buffer into the output, which needs output capacity at least
        // equal to input; the configs below therefore use equal sizes.
        val copy = CodecConfig.Codec { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder(aac, CodecConfig(16_384, 16_384, copy))
        ShadowMediaCodec.addEncoder(aac, CodecConfig(16_384, 16_384, copy))
        // Video buffers hold exactly one frame, so each encoded frame passes through as one
        // buffer.
        ShadowMediaCodec.addEncoder("video/avc", CodecConfig(frameBytes, frameBytes, copy))
    }

    /**
     * Polls done() for up to 60 s. Each pass runs pending main-looper callbacks and then sleeps 10
     * ms so background work can progress; a timeout throws IllegalStateException("timed out").
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
    }

    /** A file the extractor reads (by path and by file:// Uri) as [ms] of 16-bit PCM, one constant value per channel. */
    private fun audio(name: String, rate: Int, ms: Int, vararg channels: Int): File {
        // The shadow extractor serves the track registered for this path, so the written text only
        // makes the file exist.
        val file = File(ctx.cacheDir, name).apply { writeText("audio") }
        // Bytes = frames * channels * 2, where frames = rate*ms/1000. Example: 48,000 Hz for 3000
        // ms with 2 channels gives 144,000 frames and 576,000 bytes. With ms = 0 the buffer is
        // empty.
        val pcm = ByteBuffer.allocate(rate * ms / 1000 * channels.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Interleaves one little-endian short per channel for each frame until the buffer is full.
        while (pcm.hasRemaining()) channels.forEach { pcm.putShort(it.toShort()) }
        val format = MediaFormat.createAudioFormat(aac, rate, channels.size)
        listOf(file.absolutePath, Uri.fromFile(file).toString()).forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(it), format, pcm.array()) }
        return file
    }

    /** A 64x64 PNG of one colour with a centre square of another. */
    private fun image(name: String, background: Int, centre: Int = background): Uri {
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(background) }
        // Covers the 32x32 middle square (16..48 on both axes). When centre equals background, the
        // image is a single colour.
        Canvas(bitmap).drawRect(16f, 16f, 48f, 48f, Paint().apply { color = centre })
        val file = File(ctx.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * pickSticker completes later, so this waits until the controller exposes the picked source.
     */
    private fun pick(c: SoundStickerController, uri: Uri) { c.pickSticker(uri, "foto"); until { c.stickerSource != null } }

    private fun save(c: SoundStickerController): LocalPackStore.LocalPack {
        // Clears any error left by an earlier refused savePack; otherwise the wait below would end
        // at once on the stale error.
        c.errorMessage = null
        c.savePack()
        until { c.savedPack != null || c.errorMessage != null }
        assertNull(c.errorMessage)
        return c.savedPack!!
    }

    /**
     * Opaque and strongly red, with margins that tolerate small colour shifts from scaling and
     * WebP encoding.
     */
    private fun red(p: Int) = Color.alpha(p) == 255 && Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60

    /**
     * Reads n bytes at offset at as an unsigned little-endian number. Example: bytes 0x64 0x00
     * 0x00 give 100.
     */
    private fun le(b: ByteArray, at: Int, n: Int) = (0 until n).sumOf { (b[at + it].toInt() and 0xFF) shl (8 * it) }

    /** The top-level RIFF chunks of a WebP: id to payload offset. */
    private fun chunks(b: ByteArray) = generateSequence(12) { it + 8 + le(b, it + 4, 4).let { s -> s + (s and 1) } }
        .takeWhile { it + 8 <= b.size }.map { String(b, it, 4, Charsets.US_ASCII) to it + 8 }.toList()

    @Test fun decodesAnAudioFileToMonoPcmWithItsDurationAndWindow() {
        val c = SoundStickerController(ctx)
        // This file was never created, and the error is asserted without waiting, so this refusal
        // happens before the call returns.
        c.loadAudioFromLibrary(File(ctx.filesDir, "borrado.m4a").path, "Borrado")
        assertEquals("Ese audio ya no está disponible", c.errorMessage)
        // No audio track: the extractor knows nothing of this file.
        c.errorMessage = null
        // The file exists, but no track is registered for it, so the extractor finds no audio.
        c.loadAudioFromLibrary(File(ctx.cacheDir, "mudo.m4a").apply { writeText("x") }.path, "Mudo")
        until { c.errorMessage != null }
        assertEquals("El archivo no contiene audio", c.errorMessage)
        // 3 s of stereo at 48 kHz (1000 | 3000) become 3 s of mono at 44.1 kHz (2000).
        c.errorMessage = null
        c.loadAudioFromLibrary(audio("voz.m4a", 48_000, 3000, 1000, 3000).path, "Mi voz")
        until { c.audio != null || c.errorMessage != null }
        assertNull(c.errorMessage)
        val audio = c.audio!!
        assertEquals("Mi voz", c.audioLabel)
        assertEquals(3000L, audio.durationMs)
        // 44,100 Hz for 3 s gives 132,300 mono samples.
        assertEquals(132_300L, audio.sampleCount)
        // Two bytes per sample and nothing else, so the decoded file is bare 16-bit PCM.
        assertEquals(132_300L * 2, audio.file.length())
        val window = StickerMedia.readPcmWindow(audio, 1000, 1500)
        // 1000 to 1500 ms is 0.5 s, or 22,050 samples at 44.1 kHz. The second window, 2500 to 9000
        // ms, is cut at 3000 ms, which leaves the same 500 ms.
        assertEquals(22_050, window.size)
        // The stereo constants 1000 and 3000 average to 2000 in every mono sample.
        assertTrue(window.all { it == 2000.toShort() })
        // The window is clamped to the end of the audio.
        assertEquals(22_050, StickerMedia.readPcmWindow(audio, 2500, 9000).size)
    }

    @Test fun exportsAStaticStickerWithThreeSecondsOfSoundToTheStoreAndSharesItWithWhatsApp() {
        val exporter = DirectStickerExporter(ctx)
        var sent = false
        // The callback runs only on success, so the wait below also ends on an error.
        exporter.exportAndSend(image("azul.png", Color.BLUE).toString(), Uri.fromFile(audio("miau.m4a", 44_100, 3000, 700)).toString(), "Gato") { sent = true }
        until { sent || exporter.errorMessage != null }
        assertNull(exporter.errorMessage)
        val item = SoundStickerStore.list(ctx).single()
        assertEquals(3000L, item.durationMs)
        // Expected length: 45 × 393,216 = 17,694,720 bytes of frames plus 132,300 × 2 = 264,600
        // bytes of audio.
        assertTrue(item.file.name.endsWith(".mp4"))
        // 15 fps for 3 s: 45 NV12 frames, then 3 s of mono PCM; the first byte is blue's luma.
        assertEquals(45L * frameBytes + 132_300 * 2, item.file.length())
        assertEquals(41, item.file.inputStream().use { it.read() })
        val intent = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("com.whatsapp", intent.`package`)
        assertEquals("video/mp4", intent.type)
        // Uses the typed getParcelableExtra overload, which exists from API 33.
        val stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", stream.scheme)
        // Reading the shared Uri through the resolver returns the whole stored file.
        assertEquals(item.file.length(), ctx.contentResolver.openInputStream(stream)!!.use { it.readBytes().size.toLong() })
    }

    @Test fun refusesAnEmptyAudioFragment() {
        val exporter = DirectStickerExporter(ctx)
        // A 0 ms clip yields an empty PCM buffer. No callback is passed, so only the error ends
        // the wait.
        exporter.exportAndSend(image("rojo.png", Color.RED).toString(), Uri.fromFile(audio("vacio.m4a", 44_100, 0, 0)).toString(), "Vacío")
        until { exporter.errorMessage != null }
        assertEquals("El audio del sticker está vacío", exporter.errorMessage)
        // The controller's audio file is gone by the time it exports: its window reads nothing.
        val c = SoundStickerController(ctx)
        pick(c, image("verde.png", Color.GREEN))
        c.loadAudioFromLibrary(audio("corto.m4a", 44_100, 1000, 100).path, "Corto")
        until { c.audio != null }
        // Deletes the decoded PCM after loading, so the export window reads nothing.
        c.audio!!.file.delete()
        c.export()
        // Waits for both conditions, so the assertions run only after the export has fully
        // stopped.
        until { c.errorMessage != null && !c.isExporting }
        assertEquals("El fragmento de audio está vacío", c.errorMessage)
        assertNull(c.lastExport)
        // A refused export leaves nothing in the sound store.
        assertTrue(SoundStickerStore.list(ctx).isEmpty())
    }

    @Test fun savesAPackOfThreeWithATransparentBackgroundAndATray() {
        val c = SoundStickerController(ctx)
        c.packBackgroundMode = StickerBackgroundMode.TRANSPARENT
        // Only the first two picks are added as drafts. The third remains the current sticker, and
        // savePack counts it, giving three.
        repeat(3) { pick(c, image("p$it.png", Color.WHITE, Color.RED)); if (it < 2) c.addCurrentToPack() }
        val pack = save(c)
        assertEquals(3, pack.stickerCount)
        // A successful save clears both the drafts and the current sticker.
        assertTrue(c.drafts.isEmpty() && c.stickerSource == null)
        assertEquals(listOf(pack.identifier), LocalPackStore.list(ctx).map { it.identifier })
        val dir = LocalPackStore.packDir(ctx, pack.identifier)
        // The tray must be non-empty and no larger than 50,000 bytes; each sticker below must be
        // no larger than 100,000.
        assertTrue(File(dir, "tray.webp").length() in 1..50_000)
        val stickers = (1..3).map { File(dir, "sticker_0$it.webp") }
        stickers.forEach { assertTrue(it.length() in 1..100_000) }
        val first = BitmapFactory.decodeFile(stickers[0].path)
        // The white background is cleared, the red centre kept; the signature sits bottom left.
        assertEquals(0, Color.alpha(first.getPixel(10, 10)))
        // (500,500) lies in the bottom-right corner, away from the signature, and (256,256) falls
        // inside the scaled red square.
        assertEquals(0, Color.alpha(first.getPixel(500, 500)))
        assertTrue(red(first.getPixel(256, 256)))
    }

    @Test fun savesAnAnimatedPackWithOneWebpFramePerSourceFrame() {
        val c = SoundStickerController(ctx)
        val colours = listOf(Color.RED, Color.GREEN, Color.BLUE)
        repeat(3) { i ->
            val uri = Uri.fromFile(File(ctx.cacheDir, "v$i.mp4").apply { writeText("video") })
            val source = DataSource.toDataSource(ctx, uri)
            // Each video lasts 300 ms.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "300")
            // A video track with a 1-byte sample. These sources get no audio track.
            ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 64, 64), ByteArray(1))
            // Frames at 0, 100,000 and 200,000 µs, that is 0, 100 and 200 ms, coloured red, green
            // and blue.
            colours.forEachIndexed { f, colour -> ShadowMediaMetadataRetriever.addFrame(source, f * 100_000L, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }) }
            // Each video becomes a draft, giving three animated drafts.
            c.pickVideo(uri, "video $i"); until { c.stickerSource != null }; c.addCurrentToPack()
        }
        // These videos have no audio track, so none is taken as the video's own.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertFalse(c.videoHasOwnAudio)
        // A static sticker among animated ones is refused, and the drafts are kept for a retry.
        pick(c, image("fija.png", Color.WHITE))
        // The current static image is counted together with the animated drafts.
        c.savePack()
        until { c.errorMessage != null }
        assertTrue(c.errorMessage!!.contains("mezclar"))
        // The static sticker becomes draft index 3 (zero-based, the fourth) and is removed again,
        // leaving the three animated drafts.
        c.addCurrentToPack(); c.removeDraft(3)
        val pack = save(c)
        assertTrue(pack.animated)
        (1..3).map { File(LocalPackStore.packDir(ctx, pack.identifier), "sticker_0$it.webp").readBytes() }.forEach { webp ->
            assertTrue(webp.size <= 500_000)
            // Payload offsets of the ANMF chunks, one chunk per animation frame.
            val anmf = chunks(webp).filter { it.first == "ANMF" }.map { it.second }
            assertEquals(3, anmf.size)
            // In an ANMF payload, X, Y, width-1 and height-1 take 3 bytes each, so offset 12 holds
            // the 3-byte frame duration in ms. These durations match the 100 ms spacing of the
            // source frames.
            assertEquals(listOf(100, 100, 100), anmf.map { le(webp, it + 12, 3) })
            // The decoded image's centre is red, the colour of the first source frame.
            assertTrue(red(BitmapFactory.decodeByteArray(webp, 0, webp.size).getPixel(256, 256)))
        }
    }

    @Test fun packsNeedThreeToThirtyStickers() {
        val c = SoundStickerController(ctx)
        val uri = image("gris.png", Color.GRAY)
        // One draft plus the current sticker make two.
        pick(c, uri); c.addCurrentToPack(); pick(c, uri)
        // The count check fails before the call returns; the error is read at once.
        c.savePack()
        assertTrue(c.errorMessage!!.contains("Llevas 2: añade 1 más"))
        // Each pass adds the current sticker as a draft and picks a new one: 30 drafts plus the
        // current sticker, 31 in all.
        repeat(29) { c.addCurrentToPack(); pick(c, uri) }
        c.savePack()
        assertTrue(c.errorMessage!!.contains("Quita 1 para"))
        assertNull(c.savedPack)
        assertTrue(LocalPackStore.list(ctx).isEmpty())
    }

    @Test fun exportsAFolderAsAZipOfItsMp4s() {
        val folder = SoundStickerStore.createFolder(ctx, "Mis gatos", "Yo")
        // Two stickers named Miau.mp4 go into the folder and one goes to the root. Each file holds
        // a single byte equal to its index.
        listOf("Miau.mp4" to folder.id, "Miau.mp4" to folder.id, "Fuera.mp4" to null).forEachIndexed { i, (name, id) ->
            SoundStickerStore.save(ctx, File(ctx.cacheDir, "s$i.mp4").apply { writeBytes(byteArrayOf(i.toByte())) }, name, 1000, id)
        }
        // Only the two stickers in the folder are listed.
        val items = SoundStickerStore.listByFolder(ctx, folder.id)
        val zip = (SoundPackExporter.exportZip(ctx, folder, items) as SoundPackExporter.Result.Success).file
        // The space in the folder name becomes an underscore in the ZIP name.
        assertEquals("Mis_gatos.zip", zip.name)
        ZipFile(zip).use { z ->
            val entries = z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().toList() }
            // Two stickers of one name: the second gets its id in front.
            assertEquals(2, entries.size)
            assertTrue(entries.keys.any { it == "Miau.mp4" } && entries.keys.any { it.endsWith("_Miau.mp4") })
            // Compares contents as sets, so the check does not depend on entry order or on which
            // duplicate got the prefix.
            assertEquals(items.map { it.file.readBytes().toList() }.toSet(), entries.values.toSet())
        }
        // An empty item list returns an Error result; no ZIP is made.
        val empty = SoundPackExporter.exportZip(ctx, folder, emptyList()) as SoundPackExporter.Result.Error
        assertEquals("No hay stickers para exportar", empty.message)
    }
}
