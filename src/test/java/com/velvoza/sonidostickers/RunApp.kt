package com.velvoza.sonidostickers

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StickerServer

/**
 * The start command of the README (`mvn -B test -Dtest=RunApp`), not a test: starts the replacement server,
 * then App and MainActivity under Robolectric, opens each tab, writes target/screens/<n>-<tab>.png and prints
 * the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    companion object {
        @BeforeClass @JvmStatic fun server() { runCatching { StickerServer(port = 18765).start() } }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        File("target/screens").mkdirs()
        listOf("Explorar", "Crear", "Sonidos").forEachIndexed { index, tab ->
            compose.onAllNodes(hasText(tab) or hasContentDescription(tab)).onFirst().performClick()
            // Lets the tab load (Explorar reads the server) before the picture is taken.
            val end = System.currentTimeMillis() + 4000
            while (System.currentTimeMillis() < end) { compose.mainClock.advanceTimeBy(100); Thread.sleep(50) }
            compose.waitForIdle()
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screens/$index-$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            }
            println("== $tab (target/screens/$index-$tab.png)\n" + texts.joinToString(" | "))
        }
    }
}
