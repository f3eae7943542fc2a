/*
 * Uses MainActivity's Sonidos tab through the Compose test rule, the way a user would. Fixtures
 * are written straight through SoundStickerStore, LocalPackStore and AudioLibrary, and the results
 * are checked in the UI (texts, toasts) and in the stores, files and started intents. The helpers
 * share a pattern: each tap is followed by waitForIdle, lists are scrolled before lookups, and
 * toast() resets the recorded toast after matching, so the next wait cannot match an old one.
 * Media comes from Robolectric shadows (extractor, metadata retriever, media player, audio
 * record). A local TestServer, started once per class, serves the audio URLs.
 */
package com.velvoza.sonidostickers.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.velvoza.sonidostickers.MainActivity
import com.velvoza.sonidostickers.TestServer
import com.velvoza.sonidostickers.sound.AudioLibrary
import com.velvoza.sonidostickers.sound.SoundStickerStore
import com.velvoza.sonidostickers.sticker.LocalPackStore
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The Sonidos tab used as a user would; its data is arranged with the app's own stores. */
@RunWith(RobolectricTestRunner::class)
class SonidosTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestServer.start()
    }

    /**
     * Launches MainActivity afresh for each test.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, because the activity belongs to the rule's current launch.
     */
    private val ctx get() = compose.activity
    /**
     * The text a sticker list shows when the root or an open folder has no stickers.
     */
    private val empty = "Aún no hay stickers aquí. Créalos en la pestaña Crear."

    /**
     * Saves a 3-byte file as "<name>.mp4", recorded as 5000 ms long, in the given folder or at the
     * root, and returns the stored item.
     */
    private fun sticker(name: String, folder: String? = null) = SoundStickerStore.save(
        ctx, File(ctx.cacheDir, "$name.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }, "$name.mp4", 5000, folder
    )
    /**
     * Writes a pack of n stickers of size zero bytes and a zero-filled tray. The defaults (100 and
     * 10) stay below the 50,000- and 100,000-byte limits that the size test crosses by one byte.
     */
    private fun pack(id: String, name: String, n: Int, tray: Int = 100, size: Int = 10, animated: Boolean = false) =
        LocalPackStore.savePack(
            ctx, id, name, "Yo", LocalPackStore.CATEGORY_UNSET, "test", ByteArray(tray),
            List(n) { LocalPackStore.StickerEntry(ByteArray(size), listOf("😀")) }, animated
        )
    /** 12 s of 8 kHz mono PCM for the host's extractor and its pass-through decoder. */
    private fun feedAudio(source: DataSource) = ShadowMediaExtractor.addTrack(
        source, MediaFormat.createAudioFormat("audio/raw", 8000, 1), ByteArray(192_000) { (it % 64).toByte() }
    )

    /** A tap by the node's click action: on the small default screen the floating nav covers the lower rows. */
    private fun hit(node: SemanticsNodeInteraction) { node.performSemanticsAction(SemanticsActions.OnClick); compose.waitForIdle() }
    /**
     * Opens a bottom tab, found by its content description.
     */
    private fun tab(name: String = "Sonidos") = hit(compose.onNodeWithContentDescription(name))
    /**
     * True when at least one node shows exactly this text.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(20_000) { has(text) }
    private fun waitGone(text: String) = compose.waitUntil(20_000) { !has(text) }
    /**
     * Scrolls the screen's lazy list until a node matching m is composed. onNode requires exactly
     * one scrollable list on screen.
     */
    private fun show(m: SemanticsMatcher) { compose.onNode(hasScrollToIndexAction()).performScrollToNode(m) }
    /** Taps a text of the screen's list, scrolled into view first. */
    private fun tap(text: String) { show(hasText(text)); click(text) }
    private fun click(text: String) = hit(compose.onNodeWithText(text))
    /** A button of the player overlay, scrolled into view and pressed by a real tap. */
    private fun press(node: SemanticsNodeInteraction) { node.performScrollTo().performClick(); compose.waitForIdle() }
    private fun press(text: String) = press(compose.onNodeWithText(text))
    /**
     * Limits the match to a dialog, so a dialog button whose label also appears on the screen
     * behind is still the one tapped.
     */
    private fun dialog(text: String) = hit(compose.onNode(hasText(text) and hasAnyAncestor(isDialog())))
    /**
     * Takes the first match, since several rows can share a description such as "Reproducir".
     */
    private fun desc(d: String) = hit(compose.onAllNodesWithContentDescription(d)[0])
    /**
     * The i-th pack's add button, in list order.
     */
    private fun add(i: Int) = hit(compose.onAllNodesWithText("Añadir a WhatsApp")[i])
    /**
     * Replaces the whole text of the field with this label.
     */
    private fun field(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    /**
     * Waits until the latest toast has this text, then clears the record so a later wait cannot
     * match it again.
     */
    private fun toast(text: String) { compose.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == text }; ShadowToast.reset() }
    private fun player(): Player {
        // Depth-first search of the view tree for the first PlayerView.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // Fails if the playback overlay is not showing or has no player attached.
        return find(ctx.window.decorView)!!.player!!
    }

    @Test fun folderIsCreatedRenamedAndAStickerMovesInAndBackToTheRoot() {
        sticker("playa")
        tab()
        tap("Nueva carpeta")
        field("Nombre de la carpeta", "Fiesta"); field("Autor", "Ana")
        // The folder starts empty, which the "· 0 stickers" line below confirms.
        dialog("Guardar")
        toast("Carpeta creada")
        waitFor("Ana · 0 stickers")
        // The padded name is stored trimmed, as the assertion below checks.
        desc("Editar carpeta"); field("Nombre de la carpeta", "  Cumple "); dialog("Guardar")
        toast("Carpeta actualizada")
        desc("Volver")
        waitFor("Cumple")
        val folder = SoundStickerStore.listFolders(ctx).single()
        assertEquals("Cumple" to "Ana", folder.name to folder.author)

        // Opens the only sticker's overlay, presses Mover and picks the folder in the dialog.
        desc("Reproducir"); press("Mover"); dialog("Cumple")
        toast("Sticker movido a la carpeta")
        // The root no longer lists the moved sticker.
        waitFor(empty)
        assertEquals(folder.id, SoundStickerStore.list(ctx).single().folderId)
        tap("Cumple")
        waitFor("Ana · 1 stickers")
        // Moves the sticker back to the root from inside the folder.
        desc("Reproducir"); press("Mover"); dialog("Sin carpeta (inicio)")
        toast("Sticker movido al inicio")
        waitFor(empty)
        assertNull(SoundStickerStore.list(ctx).single().folderId)
        desc("Volver")
        waitFor("playa")

        // An index that can't be read is kept, not overwritten by the next folder.
        val index = File(SoundStickerStore.list(ctx).single().file.parentFile, "index.json")
        // Cuts the last two characters so the JSON no longer parses, and keeps that text for
        // comparison.
        val broken = index.readText().dropLast(2).also(index::writeText)
        // Creating a folder makes the store write its index again.
        SoundStickerStore.createFolder(ctx, "Otra", "Ana")
        // Any file in the directory may hold the broken text, so the check passes whether it stays
        // as is or is moved aside.
        assertTrue(index.parentFile!!.listFiles()!!.any { it.readText() == broken })
    }

    @Test fun deletingAFolderKeepsItsStickersAtTheRootOrDeletesThemAsChosen() {
        // Two folders with one sticker each: one is deleted with its sticker kept, the other
        // together with its sticker.
        val kept = sticker("playa", SoundStickerStore.createFolder(ctx, "Viajes", "Ana").id)
        val dropped = sticker("chiste", SoundStickerStore.createFolder(ctx, "Risas", "Ana").id)
        tab()
        tap("Viajes")
        waitFor("playa")
        desc("Eliminar carpeta"); dialog("Conservar stickers")
        toast("Carpeta eliminada")
        waitGone("Viajes")
        assertTrue(has("playa"))
        // The kept sticker is back at the root, with no folder id.
        assertNull(SoundStickerStore.list(ctx).first { it.id == kept.id }.folderId)

        tap("Risas")
        desc("Eliminar carpeta"); dialog("Borrar con stickers")
        toast("Carpeta eliminada")
        waitGone("Risas")
        assertFalse(has("chiste"))
        // Deleting with stickers also removes the sticker's file.
        assertFalse(dropped.file.exists())
        // Only the sticker from the first folder remains.
        assertEquals(listOf(kept.id), SoundStickerStore.list(ctx).map { it.id })
        assertTrue(SoundStickerStore.listFolders(ctx).isEmpty())
    }

    @Test fun soundStickerPlaysInTheExoPlayerOverlayAndIsDeleted() {
        val item = sticker("playa")
        tab()
        desc("Reproducir")
        waitFor("Enviar a WhatsApp")
        val exo = player()
        // The overlay starts playback at once and loops the single item.
        assertTrue(exo.playWhenReady)
        assertEquals(Player.REPEAT_MODE_ONE, exo.repeatMode)
        assertEquals(Uri.fromFile(item.file), exo.currentMediaItem!!.localConfiguration!!.uri)
        // Stopping all playback leaves the player paused, as the next assertion checks.
        PlaybackHub.stopAll()
        assertFalse(exo.playWhenReady)
        press("Eliminar")
        toast("Sticker eliminado")
        // Deleting closes the overlay.
        waitGone("Enviar a WhatsApp")
        waitFor(empty)
        assertFalse(item.file.exists())
        assertTrue(SoundStickerStore.list(ctx).isEmpty())
    }

    @Test fun soundStickerIsCopiedToTheGalleryAndSentToWhatsApp() {
        val item = sticker("playa")
        tab()
        desc("Reproducir")
        press("Galería")
        toast("Guardado en la galería")
        // Exactly one MediaStore insert is recorded by the shadow resolver.
        val copy = shadowOf(ctx.contentResolver).insertStatements.single()
        // The copy goes to the video collection on the primary external volume.
        assertEquals(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), copy.uri)
        assertEquals("playa.mp4", copy.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        press("Enviar a WhatsApp")
        // Peeks, so waiting does not consume the intent read on the next line.
        compose.waitUntil(20_000) { shadowOf(ctx.application).peekNextStartedActivity() != null }
        val sent = shadowOf(ctx.application).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "com.whatsapp", sent.action to sent.`package`)
        val stream = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream uses the app's FileProvider authority.
        assertEquals("com.velvoza.sonidostickers.fileprovider", stream.authority)
        // The bytes read through the provider equal the stored sticker's bytes.
        ctx.contentResolver.openInputStream(stream)!!.use { assertArrayEquals(item.file.readBytes(), it.readBytes()) }
        press(compose.onNodeWithContentDescription("Cerrar"))
        // Closing hides the overlay, including its gallery button.
        waitGone("Galería")
    }

    @Test fun stickerOpensInCrearWithItsOwnSoundAndAFolderExportsAsZip() {
        val folder = SoundStickerStore.createFolder(ctx, "Viajes", "Ana")
        // Two stickers with the same name in one folder, so the ZIP must rename one of them.
        repeat(2) { sticker("playa", folder.id) }
        tab()
        tap("Viajes")
        desc("Exportar ZIP")
        toast("Exportado en Viajes.zip")
        // The ZIP is written under exports/ in the app's external files directory.
        val names = ZipFile(File(ctx.getExternalFilesDir(null), "exports/Viajes.zip")).use { z -> z.entries().toList().map { it.name } }
        assertEquals(2, names.size)
        // Entry order is assumed: the second duplicate carries a prefix ending in "_playa.mp4".
        assertTrue(names[0] == "playa.mp4" && names[1].endsWith("_playa.mp4"))

        val first = SoundStickerStore.list(ctx).first().file
        val source = DataSource.toDataSource(ctx, Uri.fromFile(first))
        // The video reports 200 ms, with frames at 0 and 100 ms (addFrame takes µs, hence ms *
        // 1000).
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "200")
        for (ms in 0L..100L step 100) ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // Registers the audio under the file's absolute path.
        feedAudio(DataSource.toDataSource(first.absolutePath))
        desc("Reproducir"); press("Editar")
        // 192,000 bytes of 16-bit mono at 8 kHz is 16,000 bytes/s, so 12 s. The editor therefore
        // uses the sticker's own audio, not the 200 ms video or the stored 5000 ms.
        waitFor("Duración: 12.0s")
    }

    @Test fun addingAPackOfThreeStartsWhatsAppsIntentAndOneOfTwoGetsThe3To30Message() {
        pack("p3", "Tres", 3)
        pack("p2", "Dos", 2)
        tab()
        // Scrolling to the last pack keeps both add buttons composed.
        show(hasText("Dos"))
        // The first button belongs to the three-sticker pack, as the pack id asserted below shows.
        add(0)
        val started = shadowOf(ctx).nextStartedActivityForResult.intent
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", started.action)
        assertEquals("p3", started.getStringExtra("sticker_pack_id"))
        assertEquals("com.velvoza.sonidostickers.stickercontentprovider", started.getStringExtra("sticker_pack_authority"))
        assertEquals("Tres", started.getStringExtra("sticker_pack_name"))
        // Delivers RESULT_OK to the activity as the reply to that request, which triggers the
        // success toast.
        shadowOf(ctx).receiveResult(started, Activity.RESULT_OK, Intent())
        toast("¡Pack añadido a WhatsApp! ✨")

        add(1)
        toast("WhatsApp requiere de 3 a 30 stickers por pack. Este tiene 2.")
        // The two-sticker pack is refused in the app and starts no activity.
        assertNull(shadowOf(ctx).nextStartedActivityForResult)
    }

    @Test fun addingRefusesABigTrayAndABigStaticStickerButTakesTheSameSizeAnimated() {
        // A tray one byte over the 50,000-byte limit.
        pack("a", "Icono", 3, tray = 50_001)
        pack("b", "Fijo", 3, size = 100_001)
        // Same size as the refused static pack, but animated, and it is accepted.
        pack("c", "Animado", 3, size = 100_001, animated = true)
        tab()
        show(hasText("Animado"))
        add(0)
        toast("El icono del pack no cumple el límite de WhatsApp (50 KB).")
        add(1)
        toast("Hay stickers que superan el límite de 100 KB o faltan archivos. Vuelve a generar el pack.")
        assertNull(shadowOf(ctx).nextStartedActivityForResult)
        add(2)
        assertEquals("c", shadowOf(ctx).nextStartedActivityForResult.intent.getStringExtra("sticker_pack_id"))
    }

    @Test fun packNameEditShowsInTheListAndTheProvidersMetadata() {
        pack("p1", "Mi pack", 3)
        tab()
        show(hasText("Mi pack"))
        desc("Editar pack")
        // Both values are padded or replaced, and the list and provider must show the trimmed
        // name.
        field("Nombre del pack", " Gatos "); field("Autor", "Eva")
        dialog("Guardar")
        toast("Pack actualizado")
        waitFor("Gatos")
        waitFor("Eva · 3 stickers")
        // The app's sticker content provider serves the pack metadata by pack id.
        val uri = Uri.parse("content://${ctx.packageName}.stickercontentprovider/metadata/p1")
        ctx.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The provider reflects the edit, with the name trimmed.
            assertEquals("Gatos", it.getString(it.getColumnIndexOrThrow("sticker_pack_name")))
            assertEquals("Eva", it.getString(it.getColumnIndexOrThrow("sticker_pack_publisher")))
        }
    }

    @Test fun packIsExportedAndDeletedOnlyAfterConfirming() {
        pack("p1", "Mi pack", 3)
        tab()
        show(hasText("Mi pack"))
        desc("Exportar pack")
        toast("Exportado en Mi_pack.zip")
        ZipFile(File(ctx.getExternalFilesDir(null), "exports/Mi_pack.zip")).use { z ->
            assertEquals(listOf("contents.json", "p1/sticker_01.webp", "p1/sticker_02.webp", "p1/sticker_03.webp", "p1/tray.webp"),
                z.entries().toList().map { it.name })
        }
        // Cancelling the confirmation keeps the pack directory.
        desc("Eliminar pack"); dialog("Cancelar")
        assertTrue(LocalPackStore.packDir(ctx, "p1").exists())
        desc("Eliminar pack"); dialog("Eliminar")
        toast("Pack eliminado")
        // The text shown when no packs are left.
        waitFor("Aún no has creado packs. Hazlo en Crear › Pack animado.")
        assertFalse(LocalPackStore.packDir(ctx, "p1").exists())
        assertTrue(LocalPackStore.list(ctx).isEmpty())
    }

    @Test fun audioFromAServerUrlIsListedRenamedPlayedAndOpenedInCrear() {
        tab()
        tap("Añadir sonido")
        // A path the test server serves.
        compose.onNodeWithText("URL del audio").performTextInput("http://127.0.0.1:18765/sound/s001/m4a")
        dialog("Descargar")
        toast("Audio añadido")
        val audio = AudioLibrary.list(ctx).single()
        // The stored audio is byte-identical to the server's data file, read relative to the
        // working directory.
        assertArrayEquals(File("stubs/server/data/files/mi.m4a").readBytes(), audio.file(ctx).readBytes())
        // The downloaded audio is listed with its URL source and a 0:00 duration.
        show(hasText("URL · 0:00"))
        desc("Renombrar"); field("Nombre", "Risa"); dialog("Guardar")
        toast("Audio renombrado")
        waitFor("Risa")

        val path = audio.file(ctx).absolutePath
        // The shadow player gets a 3000 ms duration with no preparation delay for this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), MediaInfo(3000, 0))
        desc("Reproducir")
        // The row's button changes to Detener while playing and back to Reproducir after stopping.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Detener").fetchSemanticsNodes().isNotEmpty() }
        desc("Detener")
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Reproducir").fetchSemanticsNodes().isNotEmpty() }

        // Gives the editor 12 s of PCM for the same path.
        feedAudio(DataSource.toDataSource(path))
        tap("Usar")
        waitFor("Duración: 12.0s")
        // The renamed label is carried into the editor.
        waitFor("Risa")
    }

    @Test fun voiceIsRecordedIntoMisAudiosOnlyOnceTheMicIsAllowed() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read reports n samples after 5 ms, so the recording keeps receiving data.
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean) = n.also { Thread.sleep(5) }
        })
        tab()
        tap("Añadir sonido"); click("Grabar mi voz")
        val asked = shadowOf(ctx).lastRequestedPermission
        // Tapping Grabar mi voz asks only for the microphone permission.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The denial is delivered to the activity's permission callback.
        ctx.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        toast("Necesito permiso de micrófono para grabar tu voz")
        // A denied request records nothing.
        assertTrue(AudioLibrary.list(ctx).isEmpty())

        shadowOf(ctx.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap("Añadir sonido"); click("Grabar mi voz")
        waitFor("Grabando... habla ahora")
        // Lets a few 5 ms reads happen before stopping.
        Thread.sleep(100)
        click("Detener")
        toast("Grabación guardada en Mis audios")
        val voice = AudioLibrary.list(ctx).single()
        assertEquals("Grabación" to AudioLibrary.SOURCE_VOICE, voice.displayName to voice.source)
        // More than 44 bytes, which is larger than a canonical WAV header alone.
        assertTrue(voice.file(ctx).length() > 44)
        waitGone("Grabando... habla ahora")
    }

    @Test fun misAudiosSaysWhyAUrlOrAFileFailsAndDeletesAnAudio() {
        // A one-byte voice file imported directly into the library.
        val saved = AudioLibrary.importFromFile(ctx, File(ctx.cacheDir, "voz.wav").apply { writeBytes(byteArrayOf(1)) }, "Mi voz", AudioLibrary.SOURCE_VOICE)
        tab()
        tap("Añadir sonido")
        // The server serves nothing at this path and answers 404.
        compose.onNodeWithText("URL del audio").performTextInput("http://127.0.0.1:18765/sound/nada/m4a")
        dialog("Descargar")
        toast("No se pudo descargar el audio (HTTP 404)")
        // A failed download leaves the library unchanged.
        assertEquals(listOf(saved.id), AudioLibrary.list(ctx).map { it.id })

        show(hasText("Mi voz"))
        // Unlike the URL test, no MediaInfo is registered for this file, and playback reports
        // failure through a toast.
        desc("Reproducir")
        toast("No se pudo reproducir el audio")
        desc("Eliminar audio")
        toast("Audio eliminado")
        waitGone("Mi voz")
        // Deleting removes both the library entry and its file.
        assertFalse(saved.file(ctx).exists())
        assertTrue(AudioLibrary.list(ctx).isEmpty())

        // An index that can't be read is kept, not overwritten by the next rename.
        val other = AudioLibrary.importFromFile(ctx, File(ctx.cacheDir, "otra.wav").apply { writeBytes(byteArrayOf(2)) }, "Otra", AudioLibrary.SOURCE_VOICE)
        val index = File(AudioLibrary.dir(ctx), "index.json")
        // Truncates the index so it can no longer be parsed.
        val broken = index.readText().dropLast(2).also(index::writeText)
        // Renaming makes the library write its index again.
        AudioLibrary.rename(ctx, other, "Otra más")
        // Passes as long as some file in the directory still holds the broken text.
        assertTrue(AudioLibrary.dir(ctx).listFiles()!!.any { it.readText() == broken })
    }
}
