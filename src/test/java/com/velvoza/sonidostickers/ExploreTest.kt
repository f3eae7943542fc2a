/*
 * Drives the Explorar tab as a user would, through Compose semantics under Robolectric and against
 * the stub server, with MediaPlayer, MediaExtractor and MediaCodec replaced by Robolectric
 * shadows. A rule ordered before the compose rule installs a MediaPlayer create listener, so every
 * player the app builds lands in players and player is the latest one. Helpers match nodes by text
 * or content description, find a card's button through its caption ancestor, and wait by stepping
 * the main looper 20 ms at a time until a condition holds. Media must be registered with the
 * shadows (playable, feedSound) before the UI asks for it, so tests do that first.
 */
package com.velvoza.sonidostickers

import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.velvoza.sonidostickers.cache.MediaCache
import com.velvoza.sonidostickers.net.AudioStickersClient
import com.velvoza.sonidostickers.settings.AppSettings
import com.velvoza.sonidostickers.sound.SoundStickerStore
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

/** The Explorar tab used as a new user would, against the replacement server (32 memes, 31 gatos, 3 amor). */
@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestServer.start()
    }

    /**
     * JUnit builds a new instance per test, so the list starts empty in each test.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    /** Keeps the shadow of every MediaPlayer the app creates; set before the activity starts. */
    @get:Rule(order = 0) val playerWatch = TestRule { base, _ ->
        object : Statement() {
            // The listener is installed before base.evaluate, so it is in place when the order-1
            // compose rule launches the activity and the app creates its first player.
            override fun evaluate() { ShadowMediaPlayer.setCreateListener { _, p -> players += p }; base.evaluate() }
        }
    }

    /** Effects resume on the test thread, as on a device's main thread (the default dispatcher resumes them on IO threads). */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * A getter, so it returns the current activity, which changes after scenario.recreate.
     */
    private val context get() = compose.activity
    /**
     * players.last throws if no player exists yet, so it is read only after a play has been
     * requested.
     */
    private val player get() = players.last()
    private val aac = "audio/mp4a-latm"

    /**
     * Some controls carry only a content description and no text, so both are matched.
     */
    private fun named(text: String) = hasText(text) or hasContentDescription(text)
    private fun count(text: String) = compose.onAllNodes(named(text)).fetchSemanticsNodes().size
    private fun waitFor(text: String) = until { count(text) > 0 }
    /** Waits while the main looper's clock runs (player callbacks, the exporter, layout). */
    private fun until(done: () -> Boolean) =
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); compose.waitForIdle(); done() }
    private fun waitGone(text: String) = until { count(text) == 0 }
    /** A button of the preview, pressed by a real tap once a swipe has scrolled the preview to its end and its fling has settled. */
    private fun press(text: String) { compose.onRoot().performTouchInput { swipeUp() }; compose.mainClock.advanceTimeBy(2_000); tap(text) }
    /**
     * When several nodes match, the first in tree order gets the click.
     */
    private fun tap(text: String) { compose.onAllNodes(named(text)).onFirst().performClick(); compose.waitForIdle() }
    /**
     * onNode requires exactly one match, so the caption must identify a single card holding that
     * button.
     */
    private fun card(caption: String, button: String) = compose.onNode(hasContentDescription(button) and hasAnyAncestor(hasContentDescription(caption)))
    private fun hasCardButton(caption: String, button: String) =
        compose.onAllNodes(hasContentDescription(button) and hasAnyAncestor(hasContentDescription(caption))).fetchSemanticsNodes().isNotEmpty()
    /**
     * The lazy grid is the node that can scroll to an index and has a vertical axis range, which
     * excludes nodes that scroll only horizontally.
     */
    private fun scrollGridTo(index: Int) =
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToIndex(index)
    /**
     * Each URL gets 60 s of media with no preparation delay, so the shadow player can prepare and
     * start it.
     */
    private fun playable(vararg urls: String) = urls.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), MediaInfo(60_000, 0)) }
    /**
     * Assumes the cache switch is the only toggleable node; onNode fails if there are more.
     */
    private fun cacheOff() { compose.onNode(isToggleable()).performClick(); compose.waitForIdle() }

    /** 1 s of PCM that the host's extractor and pass-through decoder give for the sticker's sound URL. */
    private fun feedSound(token: String) {
        // The decoder's 16,384-byte input and output buffers just copy input to output, so the
        // extracted bytes come out as PCM unchanged.
        ShadowMediaCodec.addDecoder(aac, CodecConfig(16_384, 16_384) { input, output -> output.put(input) })
        // 88,200 bytes at 44,100 Hz mono 16-bit is 88,200 / (44,100 × 2) = 1 s, the "Duración:
        // 1.0s" a later test waits for.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(AudioStickersClient.soundUrl(token)), MediaFormat.createAudioFormat(aac, 44_100, 1), ByteArray(88_200))
    }

    @Test fun aCategoryPillFiltersTheGridAndPillsFollowTheFixedOrder() {
        waitFor("Meme 1")
        val left = { name: String -> compose.onNode(hasText(name)).fetchSemanticsNode().boundsInRoot.left }
        // The pills' order is compared by the left edge of each pill's bounds in the root.
        assertTrue(left("Con sonido") < left("Favoritos") && left("Favoritos") < left("Memes") && left("Memes") < left("Gatos"))
        tap("Gatos")
        waitFor("Gato 1")
        // The label counts loaded cards: 30 after the first page, though the server holds 31
        // gatos.
        waitFor("30 stickers")
        // The filter replaces the grid rather than adding the gatos to the memes.
        assertEquals(0, count("Meme 1"))
        tap("Con sonido")
        waitFor("Meme 1")
        assertEquals(0, count("Gato 1"))
    }

    @Test fun theGridLoadsTheNextPagesWhenScrolledToTheEnd() {
        waitFor("30 stickers")
        // Header, 30 cards, footer.
        scrollGridTo(31)
        waitFor("Meme 31")
        // The footer moves to 61 after 60 cards; the third page brings the 3 amor stickers.
        scrollGridTo(61)
        waitFor("Amor 3")
        scrollGridTo(0)
        // Back at the header, the count reads 32 + 31 + 3 = 66.
        waitFor("66 stickers")
    }

    @Test fun playStartsAndStopsASoundOneAtATime() {
        // Both URLs are registered before any click; Meme 2 plays token s001 and Meme 3 plays
        // s002.
        playable(AudioStickersClient.soundUrl("s001"), AudioStickersClient.soundUrl("s002"))
        waitFor("Meme 2")
        // With the cache off the player gets the server URL; with it on it gets the cached file,
        // as a later test shows.
        cacheOff()
        card("Meme 2", "Reproducir sonido").performClick()
        until { player.state == State.STARTED }
        assertEquals(DataSource.toDataSource(AudioStickersClient.soundUrl("s001")), player.dataSource)
        assertTrue(hasCardButton("Meme 2", "Detener sonido"))
        card("Meme 3", "Reproducir sonido").performClick()
        until { player.state == State.STARTED && player.dataSource == DataSource.toDataSource(AudioStickersClient.soundUrl("s002")) }
        assertTrue(hasCardButton("Meme 2", "Reproducir sonido"))
        assertTrue(hasCardButton("Meme 3", "Detener sonido"))
        // One player serves both sounds: starting Meme 3 swaps the data source of the existing
        // player rather than creating a second one.
        assertEquals(1, players.size)
        card("Meme 3", "Detener sonido").performClick()
        compose.waitForIdle()
        assertFalse(player.isReallyPlaying)
        assertTrue(hasCardButton("Meme 3", "Reproducir sonido"))
    }

    @Test fun thePreviewMutesItsSoundAndClosingItStopsIt() {
        playable(AudioStickersClient.soundUrl("s001"))
        waitFor("Meme 2")
        cacheOff()
        tap("Meme 2")
        press("Reproducir")
        until { player.state == State.STARTED }
        // Muting drops the volume to 0 while playback stays STARTED, as the next asserts show.
        assertEquals(1f, player.leftVolume)
        press("Silenciar")
        waitFor("Silenciado")
        assertEquals(0f, player.leftVolume)
        assertEquals(State.STARTED, player.state)
        tap("Cerrar")
        // The preview's "Usar este sticker" button disappearing marks the preview as closed.
        waitGone("Usar este sticker")
        assertFalse(player.isReallyPlaying)
    }

    @Test fun aFavouriteShowsInTheFavouritesViewAndSurvivesARestart() {
        waitFor("Meme 2")
        card("Meme 2", "Añadir a favoritos").performClick()
        until { hasCardButton("Meme 2", "Quitar de favoritos") }
        // recreate builds a new activity, so the favourite must come from stored state, not memory
        // held by the old one.
        compose.activityRule.scenario.recreate()
        waitFor("Meme 2")
        tap("Favoritos")
        waitFor("1 favoritos")
        // The favourites view shows only Meme 2, so Meme 1 must vanish.
        waitGone("Meme 1")
        assertTrue(hasCardButton("Meme 2", "Quitar de favoritos"))
        // Unmarked in the favourites view, it leaves the list at once.
        card("Meme 2", "Quitar de favoritos").performClick()
        waitFor("Aún no tienes favoritos")
        waitFor("0 favoritos")
    }

    @Test fun withTheCacheOnAStickersImageAndSoundLandInStickerCacheAndAreUsed() {
        waitFor("Meme 2")
        // The cache switch starts on.
        compose.onNode(isToggleable()).assertIsOn()
        val webp = MediaCache.webpFile(context, "s001")
        val sound = MediaCache.soundFile(context, "s001")
        // The downloads run in the background, so the test waits until both files have content.
        until { webp.length() > 0 && sound.length() > 0 }
        assertEquals("sticker_cache", webp.parentFile!!.name)
        // s000 has no sound: only its image is kept.
        assertTrue(MediaCache.webpFile(context, "s000").length() > 0)
        assertFalse(MediaCache.soundFile(context, "s000").exists())
        val local = Uri.fromFile(sound).toString()
        playable(local)
        card("Meme 2", "Reproducir sonido").performClick()
        until { player.state == State.STARTED }
        // The player got the file Uri, so the cached copy was played instead of the server URL.
        assertEquals(DataSource.toDataSource(local), player.dataSource)
        card("Meme 2", "Detener sonido").performClick()
        cacheOff()
        compose.onNode(isToggleable()).assertIsOff()
        // Turning the switch off is saved in AppSettings.
        assertFalse(AppSettings.isCacheEnabled(context))
    }

    @Test fun usarEsteStickerOpensCrearWithItsImageAndSound() {
        // The sound's track is registered before the preview opens, so the extractor can give the
        // 1 s of PCM when Crear reads it.
        feedSound("s001")
        waitFor("Meme 2")
        tap("Meme 2")
        press("Usar este sticker")
        waitFor("Duración: 1.0s")
        waitFor("m4a")
        waitGone("Elige una imagen, GIF, WebP o video")
        compose.onNode(hasText("GUARDAR STICKER CON SONIDO")).assertIsEnabled()
    }

    @Test fun enviarAWhatsAppSavesAnMp4InSonidosAndSharesIt() {
        val copy = CodecConfig.Codec { input, output -> output.put(input) }
        // 512 × 512 × 3 / 2 = 393,216 bytes holds one 512 × 512 frame in 4:2:0 layout (262,144
        // luma plus 131,072 chroma bytes).
        ShadowMediaCodec.addEncoder("video/avc", CodecConfig(512 * 512 * 3 / 2, 512 * 512 * 3 / 2, copy))
        ShadowMediaCodec.addEncoder(aac, CodecConfig(16_384, 16_384, copy))
        feedSound("s001")
        waitFor("Meme 2")
        tap("Meme 2")
        press("Enviar a WhatsApp")
        val app = shadowOf(context.application)
        // The export and share run asynchronously, so the test waits for the started activity
        // before taking it.
        until { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("com.whatsapp", intent.`package`)
        assertEquals("video/mp4", intent.type)
        val saved = SoundStickerStore.list(context).single()
        assertTrue(saved.file.length() > 0)
        // The shared stream's last path segment equals the saved file's name, tying the share to
        // the file in Sonidos.
        assertEquals(saved.file.name, (intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))!!.lastPathSegment)
        waitGone("Enviar a WhatsApp")
        tap("Sonidos")
        waitFor(saved.displayName.removeSuffix(".mp4"))
    }

    /**
     * Without feedSound the extractor has no track for the sound URL, so the send stops with the
     * "no audio" message before anything is saved or shared.
     */
    @Test fun aFailedSendSaysWhyAndASilentStickerOffersPonleSonido() {
        waitFor("Meme 2")
        tap("Meme 2")
        press("Enviar a WhatsApp")
        waitFor("El archivo no contiene audio")
        assertNull(shadowOf(context.application).peekNextStartedActivity())
        assertTrue(SoundStickerStore.list(context).isEmpty())
        tap("Cerrar")
        // Meme 1 has no play button, matching its lack of sound.
        assertFalse(hasCardButton("Meme 1", "Reproducir sonido"))
        tap("Meme 1")
        waitFor("Este sticker no tiene sonido")
        assertEquals(0, count("Enviar a WhatsApp"))
        press("Ponle sonido")
        waitGone("Elige una imagen, GIF, WebP o video")
        // Crear opens with the image and no audio, so no duration label is shown.
        assertEquals(0, compose.onAllNodes(hasText("Duración", substring = true)).fetchSemanticsNodes().size)
    }

    @Test fun aServerErrorShowsTheScreensErrorAndRetryFallsBackToTheSourceSite() {
        waitFor("Gatos")
        // legacyWorkerResponse is a static field on AudioStickersClient, read and reset through
        // reflection with a null receiver.
        val legacy = AudioStickersClient::class.java.getDeclaredField("legacyWorkerResponse").apply { isAccessible = true }
        val direct = ProxySelector.getDefault()
        try {
            // The network goes down: every connection is sent to a closed port.
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
                override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
            })
            tap("Gatos")
            waitFor("No se pudieron cargar los stickers")
            assertEquals(0, count("Gato 1"))
            // The default selector is restored before Retry, so the retry can reach the server.
            ProxySelector.setDefault(direct)
            tap("Reintentar")
            // The worker failed once, so the source site now answers; it scans all pages for the category.
            waitFor("31 stickers")
            assertEquals(true, legacy.get(null))
            assertEquals(0, count("No se pudieron cargar los stickers"))
        } finally {
            // Leaves the process as the other tests expect it: network up, worker not yet tried.
            ProxySelector.setDefault(direct)
            // Resetting the field to null undoes the state the retry left for the tests that
            // follow.
            legacy.set(null, null)
        }
    }
}
