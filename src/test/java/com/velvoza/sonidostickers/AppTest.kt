/*
 * Runs MainActivity under Robolectric against the stub server and checks three things end to end:
 * the categories Explorar lists from the server, the ad unit ids RemoteAdsConfig fetches and
 * caches in ads_config.json under filesDir, and the sticker content provider serving a pack saved
 * through LocalPackStore. The compose rule launches the activity before each test, so the
 * @BeforeClass hook starts the server before any activity exists. Every test in the JVM reads the
 * same served data directory, so the test that rewrites a served file writes the original back at
 * its end.
 */
package com.velvoza.sonidostickers

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.velvoza.sonidostickers.ads.RemoteAdsConfig
import com.velvoza.sonidostickers.sticker.LocalPackStore
import com.velvoza.sonidostickers.sticker.StickerAssetsLoader
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    companion object {
        /**
         * TestServer.start wraps the start in runCatching, so a start that fails, such as a repeat
         * in the same JVM, is swallowed and the server already running keeps serving.
         */
        @BeforeClass @JvmStatic fun server() = TestServer.start()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnExplorarWithTheServersCategories() {
        assertEquals(Lifecycle.State.RESUMED, compose.activity.lifecycle.currentState)
        // The categories arrive asynchronously, so the test waits up to 10 s for the first label
        // and then checks the others once.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Gatos").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("Memes").fetchSemanticsNodes().isNotEmpty())
        // "amor" has only 3 stickers on the server, under the 30 a category needs to be listed.
        assertTrue(compose.onAllNodesWithText("Amor").fetchSemanticsNodes().isEmpty())
    }

    @Test fun takesTheAdIdsFromTheConfigServerAndCachesThem() {
        val end = System.currentTimeMillis() + 10_000
        // Polls until the fetched interstitial id shows up, idling the paused main looper each
        // round so work posted to it can run; the 10 s deadline ends the loop so the asserts below
        // report a failure instead of hanging.
        while (RemoteAdsConfig.interstitialId != "ca-app-pub-local/interstitial" && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertEquals("ca-app-pub-local/rewarded", RemoteAdsConfig.rewardedId)
        val cache = File(compose.activity.filesDir, "ads_config.json")
        assertTrue(cache.readText().contains("ca-app-pub-local/interstitial"))
        // A body that is not JSON changes nothing and leaves the last valid config cached.
        val served = File(TestServer.data, "ads_config.json")
        val good = served.readText()
        served.writeText("<html>Error</html>")
        // refresh reports false for the HTML body, and the check below shows it did not overwrite
        // the cache.
        assertFalse(runBlocking { RemoteAdsConfig.refresh(compose.activity) })
        assertTrue(cache.readText().contains("ca-app-pub-local/interstitial"))
        served.writeText(good)
    }

    @Test fun providerServesASavedLocalPackToWhatsApp() {
        val context = ApplicationProvider.getApplicationContext<App>()
        // Each sticker's webp is one byte equal to its 1-based index, so the byte read back from
        // sticker_02 must be 2.
        val stickers = (1..3).map { LocalPackStore.StickerEntry(webp = byteArrayOf(it.toByte()), emojis = listOf("😀")) }
        LocalPackStore.savePack(context, "pack1", "Mi pack", "Yo", LocalPackStore.CATEGORY_UNSET, "test", byteArrayOf(9), stickers, false)
        // Runs after savePack so the pack just written is among the loaded assets when the
        // provider is queried.
        StickerAssetsLoader.loadAll(context)
        val base = "content://${context.packageName}.stickercontentprovider"
        val resolver = context.contentResolver
        resolver.query(Uri.parse("$base/metadata"), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("pack1", it.getString(it.getColumnIndexOrThrow("sticker_pack_identifier")))
            assertEquals("Mi pack", it.getString(it.getColumnIndexOrThrow("sticker_pack_name")))
        }
        resolver.query(Uri.parse("$base/stickers/pack1"), null, null, null, null)!!.use {
            assertEquals(3, it.count)
            // Column 0 of the first row is the file name, numbered from 1 and padded to two
            // digits.
            it.moveToFirst(); assertEquals("sticker_01.webp", it.getString(0))
        }
        resolver.openAssetFileDescriptor(Uri.parse("$base/stickers_asset/pack1/sticker_02.webp"), "r")!!.use {
            assertEquals(2, it.createInputStream().read())
        }
        // An unknown pack id gives an empty cursor rather than null, for both the stickers and the
        // metadata paths.
        resolver.query(Uri.parse("$base/stickers/otro"), null, null, null, null)!!.use { assertEquals(0, it.count) }
        resolver.query(Uri.parse("$base/metadata/otro"), null, null, null, null)!!.use { assertEquals(0, it.count) }
        // runCatching folds both outcomes, an exception or a null descriptor, into the null that
        // is asserted.
        assertNull(runCatching { resolver.openAssetFileDescriptor(Uri.parse("$base/stickers_asset/otro/x.webp"), "r") }.getOrNull())
    }
}
