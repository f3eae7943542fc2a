/*
 * Uses the Crear tab as a user would, under Robolectric and through its Compose UI, answering each
 * picker with a Uri to a file the test has written. ShadowMediaExtractor,
 * ShadowMediaMetadataRetriever and ShadowMediaCodec take the place of decoding, frame grabbing and
 * encoding; a source must be registered with them before the app opens it, which is why helpers
 * like audioFile and feedVideo build the Uri and register it together. Results are checked on
 * screen and through SoundStickerStore, LocalPackStore and AudioLibrary, which also set up folders
 * and saved audios beforehand. Buttons are pressed through their semantics click action after
 * scrolling to them, with an enabled check first.
 */
package com.velvoza.sonidostickers.sound

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.velvoza.sonidostickers.MainActivity
import com.velvoza.sonidostickers.TestServer
import com.velvoza.sonidostickers.sticker.LocalPackStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The Crear tab used as a user would: pickers are answered with files this test writes. */
@RunWith(RobolectricTestRunner::class)
class CrearTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestServer.start()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val context get() = compose.activity

    /**
     * Files land in cacheDir by name, so writing the same name again overwrites the earlier file.
     */
    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }
    private fun square(color: Int = Color.RED) = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    /**
     * Always writes foto.png, so every call overwrites it and returns the same Uri with a new 64 ×
     * 64 red square.
     */
    private fun png(): Uri = Uri.fromFile(File(context.cacheDir, "foto.png").apply { outputStream().use { square().compress(Bitmap.CompressFormat.PNG, 100, it) } })

    /** 12 s of 8 kHz mono PCM that the host's extractor hands to its pass-through decoder. */
    private fun feedAudio(source: DataSource) = ShadowMediaExtractor.addTrack(
        source, MediaFormat.createAudioFormat("audio/raw", 8000, 1), ByteArray(192_000) { (it % 64).toByte() }
    )
    /**
     * The one-byte file is never decoded: the extractor shadow hands over the track registered for
     * this Uri's data source.
     */
    private fun audioFile(name: String) = Uri.fromFile(file(name, byteArrayOf(1))).also { feedAudio(DataSource.toDataSource(context, it)) }
    /** Codecs that copy their input: the saved MP4 holds NV12 frames and PCM. */
    private fun passThroughEncoders() {
        // The codecs' buffers match the input they receive, 512 × 512 × 3 / 2 = 393,216 bytes for
        // one video frame and 16,384 for audio.
        val copy = CodecConfig.Codec { input, output -> output.put(input) }
        ShadowMediaCodec.addEncoder("video/avc", CodecConfig(512 * 512 * 3 / 2, 512 * 512 * 3 / 2, copy))
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", CodecConfig(16_384, 16_384, copy))
    }
    /** A content Uri as the system picker gives it: its provider tells the resolver the type. */
    private fun pickerUri(name: String, type: String): Uri {
        // Registers a provider under authority "picker" whose getType returns the given type, so a
        // resolver asking for the returned Uri's type gets it; its other operations return null or
        // 0.
        ShadowContentResolver.registerProviderInternal("picker", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = type
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        return Uri.parse("content://picker/$name")
    }
    /** A 300 ms video with an audio track, whose frames the host's retriever gives every 100 ms. */
    private fun feedVideo(uri: Uri, vararg colors: Int) = DataSource.toDataSource(context, uri).let { source ->
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "300")
        // Frame i is stored at i × 100,000 µs, so three colours cover 0, 100 and 200 ms.
        colors.forEachIndexed { i, color -> ShadowMediaMetadataRetriever.addFrame(source, i * 100_000L, square(color)) }
        feedAudio(source)
    }

    /**
     * Tabs are found by content description.
     */
    private fun tab(name: String) { compose.onNodeWithContentDescription(name).performClick(); compose.waitForIdle() }
    /** Scrolled-to buttons can end under the floating nav, so they are pressed as TalkBack does. */
    private fun SemanticsNodeInteraction.tap() { performScrollTo().assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick); compose.waitForIdle() }
    /**
     * The enabled check in tap makes tapping a disabled button fail the test.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).tap()
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Asserts now, without waiting, so it is used after a wait has shown the screen has settled.
     */
    private fun absent(text: String) = assertTrue(compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())

    /** Taps a picker button and answers the picker it starts with [uri]. */
    private fun pick(button: String, uri: Uri) {
        tap(button)
        val activity = shadowOf(context)
        // Takes the picker intent the tap started and delivers RESULT_OK with the Uri, as the
        // system picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    @Test fun soundStickerFromPickedImageAndAudioIsTrimmedSavedAndListedInSonidos() {
        passThroughEncoders()
        // The folder exists before Crear opens, so it is offered as a destination.
        val folder = SoundStickerStore.createFolder(context, "Risas", "Yo")
        tab("Crear")
        val save = "GUARDAR STICKER CON SONIDO"
        compose.onNodeWithText(save).assertIsNotEnabled()
        pick("Imagen / GIF", png())
        // An image alone is not enough; saving needs audio too.
        compose.onNodeWithText(save).assertIsNotEnabled()
        pick("Archivo", audioFile("risa.m4a"))
        // 192,000 bytes at 8,000 Hz mono 16-bit is 192,000 / (8,000 × 2) = 12 s.
        waitFor("Duración: 12.0s")
        compose.onNodeWithText(save).assertIsEnabled()
        // A fresh audio starts with a 10 s selection.
        waitFor("10.0s seleccionados")
        tap("5s"); waitFor("5.0s seleccionados")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3000f) }
        waitFor("3.0s / 12.0s")
        // Back to 10 s, the start is pulled in so that the selection still fits the audio.
        tap("10s"); waitFor("10.0s seleccionados"); waitFor("2.0s / 12.0s")
        tap("5s"); waitFor("5.0s seleccionados")
        waitFor("Risas"); tap("Risas")
        tap(save)
        waitFor("Sticker guardado")
        val stored = SoundStickerStore.list(context).single()
        // The 5 s selection gives a duration of 5,000 ms, and the sticker went into the Risas
        // folder.
        assertEquals(5000L to folder.id, stored.durationMs to stored.folderId)
        assertTrue(stored.file.length() > 0)
        tap("Enviar a WhatsApp")
        val send = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "com.whatsapp", send.action to send.`package`)
        // The shared stream is a content Uri, not a file Uri.
        assertEquals("content", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)
        tab("Sonidos")
        // The folder card shows its author and its count of one sticker.
        waitFor("Yo · 1 stickers")
        tap("Risas")
        waitFor(stored.displayName.removeSuffix(".mp4"))
    }

    @Test fun packOfThreeStickersIsSavedWithItsDataAndShownInSonidos() {
        tab("Crear")
        tap("Pack animado")
        // With no stickers, the save button asks for 3 more and is disabled.
        compose.onNodeWithText("FALTAN 3 STICKER(S)").assertIsNotEnabled()
        repeat(3) { n ->
            pick("Imagen / GIF", png())
            waitFor("Añadir al pack")
            tap("Añadir al pack")
            // n counts from 0, so after the nth add the pack holds n + 1.
            waitFor("En este pack (${n + 1})")
        }
        compose.onNodeWithText("GUARDAR PACK (3 stickers)").assertIsEnabled()
        // Removing one of the three leaves 2, so saving again needs 1 more.
        compose.onAllNodesWithContentDescription("Quitar").onFirst().tap()
        waitFor("En este pack (2)")
        compose.onNodeWithText("FALTAN 1 STICKER(S)").assertIsNotEnabled()
        // The sticker still in the editor counts too.
        pick("Imagen / GIF", png())
        // 2 in the pack plus the one in the editor make 3, which enables saving.
        waitFor("GUARDAR PACK (3 stickers)")
        compose.onNodeWithText("Nombre del pack").performScrollTo().performTextInput("Mi pack")
        tap("Random")
        tap("Blanco")
        tap("GUARDAR PACK (3 stickers)")
        waitFor("Pack guardado")
        waitFor("Mi pack · @AutorDemo · 3 stickers")
        val pack = LocalPackStore.list(context).single()
        assertEquals("Random", pack.category)
        // The saved pack records the chosen category and all 3 stickers.
        assertEquals(3, pack.stickerIds.size)
        tab("Sonidos")
        waitFor("Mi pack")
        // The empty-state hint must be gone once a pack exists.
        absent("Aún no has creado packs. Hazlo en Crear › Pack animado.")
    }

    @Test fun audioComesFromMisAudiosAUrlOrTheVideosOwnTrackCappedAt5s() {
        // The import gets a one-byte file; its playable content comes only from the track
        // registered on the next line.
        val saved = AudioLibrary.importFromFile(context, file("voz.pcm", byteArrayOf(1)), "Mi voz", AudioLibrary.SOURCE_VOICE)
        // The extractor shadow keys tracks by data source, so the track goes on the stored copy's
        // absolute path, not on the temp file that was imported.
        feedAudio(DataSource.toDataSource(saved.file(context).absolutePath))
        tab("Crear")
        // The button's count shows the one saved audio.
        waitFor("Elegir de Mis audios (1)")
        tap("Elegir de Mis audios (1)")
        compose.onNodeWithText("Mi voz").performClick()
        waitFor("Duración: 12.0s")
        absent("Ese audio ya no está disponible")

        val url = "http://localhost/a/grito.mp3?t=1"
        feedAudio(DataSource.toDataSource(url))
        compose.onNodeWithText("URL del audio").performScrollTo().performTextInput(url)
        tap("Descargar desde URL")
        // The audio is labelled by the URL path's last segment, without the query string.
        waitFor("grito.mp3")

        // A video picked with "Imagen / GIF" is the sticker alone: its audio is not taken.
        passThroughEncoders()
        val picked = pickerUri("clip.mp4", "video/mp4")
        feedVideo(picked, Color.RED, Color.BLUE, Color.BLUE)
        // The video goes through the image picker, so only its frames become the sticker.
        pick("Imagen / GIF", picked)
        waitFor("5.0s seleccionados")
        absent("Formato de imagen no compatible")
        absent("Audio del video")
        tap("GUARDAR STICKER CON SONIDO")
        waitFor("Sticker guardado")
        // Pass-through codecs: each frame's NV12 begins with a luma plane of one value (red 82, blue 41).
        val mp4 = SoundStickerStore.list(context).single().file.readBytes()
        val planes = mutableListOf<Int>()
        var start = 0
        // i == mp4.size closes the last run, so a plane at the end of the file is counted too.
        for (i in 1..mp4.size) if (i == mp4.size || mp4[i] != mp4[start]) {
            if (i - start >= 512 * 512) planes += mp4[start].toInt() and 0xFF
            start = i
        }
        // At 15 fps the frames sample the looping 300 ms video at 0, 66, 133, 200, 266 and 333 (33) ms.
        assertEquals(listOf(82, 82, 41, 41, 41, 82), planes.take(6))

        // A file Uri, different from the earlier picker Uri although both end in clip.mp4, so the
        // shadows see a new source.
        val video = Uri.fromFile(file("clip.mp4", byteArrayOf(1)))
        feedVideo(video, Color.RED, Color.RED, Color.RED)
        pick("Video", video)
        waitFor("Audio del video")
        waitFor("Este video ya trae su propio audio", substring = true)
        waitFor("Duración (máx 5s)")
        waitFor("5.0s seleccionados")
        // The 10 s option is gone because the video's own audio is capped at 5 s.
        absent("10s")
        compose.onNodeWithText("GUARDAR STICKER CON SONIDO").assertIsEnabled()
    }

    @Test fun badInputsKeepSavingOffAndSayWhy() {
        // The audio is imported now and its file deleted later, so the list still offers it after
        // the file is gone.
        val gone = AudioLibrary.importFromFile(context, file("voz.pcm", byteArrayOf(1)), "Borrado", AudioLibrary.SOURCE_VOICE)
        tab("Crear")
        val save = "GUARDAR STICKER CON SONIDO"
        // A text file picked as an image is refused with a message.
        pick("Imagen / GIF", Uri.fromFile(file("nota.txt", "hola".toByteArray())))
        waitFor("Formato de imagen no compatible")
        // No track is registered for this file, so the extractor finds no audio.
        pick("Archivo", Uri.fromFile(file("nada.m4a", byteArrayOf(1))))
        waitFor("El archivo no contiene audio")
        compose.onNodeWithText(save).assertIsNotEnabled()

        waitFor("Elegir de Mis audios (1)")
        // Deleting the stored file leaves the entry listed, so picking it shows the "no longer
        // available" message.
        gone.file(context).delete()
        tap("Elegir de Mis audios (1)")
        compose.onNodeWithText("Borrado").performClick()
        waitFor("Ese audio ya no está disponible")

        // A blank URL can't be sent from the screen; the controller refuses it the same way.
        compose.onNodeWithText("Descargar desde URL").assertIsNotEnabled()
        // A controller built directly checks that a blank URL is refused the same way without
        // going through the screen; dispose releases it afterwards.
        val controller = SoundStickerController(context)
        controller.loadAudioFromUrl("   ")
        assertEquals("Introduce una URL de audio válida", controller.errorMessage)
        controller.dispose()
    }
}
