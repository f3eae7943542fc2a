/*
 * Keeps user-made sticker packs on disk. Each pack's tray and sticker webp files live in their own
 * folder under the app's files directory, and one shared JSON manifest holds every pack's
 * metadata. savePack writes the files first and then merges the pack into the manifest by
 * identifier. updateMeta and delete read the manifest, change its pack array and rewrite the whole
 * file through manifestRoot. list and manifestJson first run ensureStickerIds, which fills in
 * missing sticker ids, and a manifest that fails to parse is treated as empty, so the next write
 * replaces it.
 */
package com.velvoza.sonidostickers.sticker

import android.content.Context
import android.util.Log
import com.velvoza.sonidostickers.sound.ShareLinks
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Packs propios guardados en `filesDir/local_packs/<identifier>/` (tray.webp e
 * imágenes de los stickers), registrados en un manifest.json común dentro de
 * `filesDir/local_packs/`.
 */
object LocalPackStore {
    private const val TAG = "LocalPackStore"
    private const val ROOT = "local_packs"
    private const val MANIFEST = "manifest.json"
    private const val PLAY_STORE_LINK =
            "https://play.google.com/store/apps/details?id=com.velvoza.sonidostickers"
    /**
     * Used by list as the category when a manifest entry has no "category" key.
     */
    const val CATEGORY_UNSET = "Sin categoría"

    fun rootDir(context: Context): File = File(context.filesDir, ROOT)

    /**
     * The identifier is used as the folder name under rootDir exactly as given.
     */
    fun packDir(context: Context, identifier: String): File =
            File(rootDir(context), identifier)

    private fun manifestFile(context: Context): File = File(rootDir(context), MANIFEST)

    /** Un sticker del pack: webp + id + emojis asignados. */
    class StickerEntry(
            val webp: ByteArray,
            val emojis: List<String>,
            val id: String = ShareLinks.newId("s_"),
    )

    /**
     * Summary returned by savePack and list; stickerIds follows the order of the manifest's
     * stickers array.
     */
    data class LocalPack(
            val identifier: String,
            val name: String,
            val publisher: String,
            val category: String,
            val source: String,
            val trayImageFile: String,
            val stickerCount: Int,
            val animated: Boolean,
            val stickerIds: List<String>,
    )

    /** Crea (o sobrescribe) un pack local y lo registra en el manifiesto. */
    fun savePack(
            context: Context,
            identifier: String,
            name: String,
            publisher: String,
            category: String,
            source: String,
            trayImage: ByteArray,
            stickers: List<StickerEntry>,
            animated: Boolean,
    ): LocalPack {
        // Both require checks throw IllegalArgumentException before anything on disk is touched,
        // so a rejected call leaves any existing pack as it was.
        require(stickers.isNotEmpty()) { "El pack necesita al menos un sticker" }
        require(stickers.size <= StickerPackBuilder.MAX_STICKER_COUNT) { "WhatsApp permite un máximo de 30 stickers por pack" }

        val dir = packDir(context, identifier)
        // Wiping the old folder keeps files from an earlier, larger version of the pack from
        // lingering. If mkdirs then returns false, check throws IllegalStateException.
        if (dir.exists()) dir.deleteRecursively()
        check(dir.mkdirs()) { "No se pudo crear la carpeta del pack" }

        File(dir, "tray.webp").writeBytes(trayImage)
        val stickerObjects = JSONArray()
        stickers.forEachIndexed { index, entry ->
            val fileName = "sticker_${(index + 1).toString().padStart(2, '0')}.webp"
            File(dir, fileName).writeBytes(entry.webp)
            val emojis = JSONArray()
            // A sticker with no emojis gets one default emoji, so every entry carries a non-empty
            // emojis array.
            entry.emojis.ifEmpty { listOf("🙂") }.forEach { emojis.put(it) }
            stickerObjects.put(JSONObject().apply {
                put("id", entry.id)
                put("image_file", fileName)
                put("emojis", emojis)
            })
        }

        val pack = JSONObject().apply {
            put("identifier", identifier)
            put("name", name)
            put("publisher", publisher)
            put("tray_image_file", "tray.webp")
            put("image_data_version", "1")
            put("avoid_cache", false)
            put("animated_sticker_pack", animated)
            put("category", category)
            put("source", source)
            put("stickers", stickerObjects)
        }
        // The manifest is updated only after all files were written; if a write throws, the
        // manifest keeps its previous entry.
        writeIntoManifest(context, pack)

        Log.d(TAG, "Pack local guardado: $identifier (${stickers.size} stickers)")
        // The result is built from the inputs rather than reread from the manifest.
        return LocalPack(
                identifier, name, publisher, category, source,
                "tray.webp", stickers.size, animated, stickers.map { it.id })
    }

    private fun writeIntoManifest(context: Context, pack: JSONObject) {
        // A missing or unreadable manifest yields an empty array, so the first save creates a
        // manifest with a single pack.
        val array = readManifestRoot(context).optJSONArray("sticker_packs") ?: JSONArray()
        val identifier = pack.optString("identifier")
        var replaced = false
        for (i in 0 until array.length()) {
            val existing = array.optJSONObject(i) ?: continue
            // A match is replaced in place, so an overwritten pack keeps its position in the list.
            // Only the first entry with that identifier is replaced.
            if (existing.optString("identifier") == identifier) {
                array.put(i, pack)
                replaced = true
                break
            }
        }
        if (!replaced) array.put(pack)

        val root = manifestRoot(array)
        val manifest = manifestFile(context)
        // Makes sure the root folder exists before writing, in case it does not exist yet.
        manifest.parentFile?.mkdirs()
        manifest.writeText(root.toString())
    }

    /**
     * Every write builds the root object from scratch, so top-level keys other than these three
     * are not carried over from the old file.
     */
    private fun manifestRoot(array: JSONArray): JSONObject = JSONObject().apply {
        put("android_play_store_link", PLAY_STORE_LINK)
        put("ios_app_store_link", "")
        put("sticker_packs", array)
    }

    private fun readManifestRoot(context: Context): JSONObject {
        val manifest = manifestFile(context)
        if (!manifest.exists()) return JSONObject()
        // On a parse error the warning is logged and an empty object is returned instead of
        // throwing.
        return runCatching { JSONObject(manifest.readText()) }
                .getOrElse {
                    Log.w(TAG, "Manifiesto ilegible, se reinicia", it)
                    JSONObject()
                }
    }

    /** Devuelve el manifiesto como texto, o null si todavía no existe. */
    fun manifestJson(context: Context): String? {
        val manifest = manifestFile(context)
        if (!manifest.exists()) return null
        // Completa los ids que falten antes de devolver el manifiesto.
        ensureStickerIds(context)
        return manifest.readText()
    }

    /** Le asigna un id estable a cualquier sticker que no lo tenga. */
    private fun ensureStickerIds(context: Context) {
        val root = readManifestRoot(context)
        val packs = root.optJSONArray("sticker_packs") ?: return
        var changed = false
        for (i in 0 until packs.length()) {
            val pack = packs.optJSONObject(i) ?: continue
            val stickers = pack.optJSONArray("stickers") ?: continue
            for (j in 0 until stickers.length()) {
                val sticker = stickers.optJSONObject(j) ?: continue
                // optString gives "" for a missing id, and isBlank also catches ids made only of
                // whitespace.
                if (sticker.optString("id").isBlank()) {
                    sticker.put("id", ShareLinks.newId("s_"))
                    changed = true
                }
            }
        }
        // The file is written only when an id was added, so repeated calls on a complete manifest
        // do not rewrite it.
        if (changed) manifestFile(context).writeText(root.toString())
    }

    fun list(context: Context): List<LocalPack> {
        ensureStickerIds(context)
        val array = readManifestRoot(context).optJSONArray("sticker_packs") ?: return emptyList()
        val result = ArrayList<LocalPack>(array.length())
        for (i in 0 until array.length()) {
            val pack = array.optJSONObject(i) ?: continue
            // Entries with a missing or empty identifier are skipped entirely.
            val identifier = pack.optString("identifier").takeIf { it.isNotEmpty() } ?: continue
            val stickers = pack.optJSONArray("stickers")
            val stickerIds = buildList {
                for (j in 0 until (stickers?.length() ?: 0)) {
                    // A sticker without an id would contribute ""; ensureStickerIds runs at the
                    // start of list to fill those in first.
                    stickers?.optJSONObject(j)?.let { add(it.optString("id")) }
                }
            }
            result.add(LocalPack(
                    identifier = identifier,
                    name = pack.optString("name"),
                    publisher = pack.optString("publisher"),
                    category = pack.optString("category", CATEGORY_UNSET),
                    source = pack.optString("source", "propio"),
                    trayImageFile = pack.optString("tray_image_file", "tray.webp"),
                    stickerCount = stickers?.length() ?: 0,
                    animated = pack.optBoolean("animated_sticker_pack", false),
                    stickerIds = stickerIds,
            ))
        }
        return result
    }

    /** Actualiza nombre/autor/categoría de un pack existente. */
    fun updateMeta(context: Context, identifier: String, name: String,
                   publisher: String, category: String) {
        // Without a pack array nothing is written.
        val array = readManifestRoot(context).optJSONArray("sticker_packs") ?: return
        for (i in 0 until array.length()) {
            val pack = array.optJSONObject(i) ?: continue
            // Only the first matching pack is changed. If none matches, the manifest is still
            // rewritten with the same packs.
            if (pack.optString("identifier") == identifier) {
                pack.put("name", name)
                pack.put("publisher", publisher)
                pack.put("category", category)
                break
            }
        }
        val manifest = manifestFile(context)
        manifest.writeText(manifestRoot(array).toString())
        Log.d(TAG, "Pack local actualizado: $identifier")
    }

    fun delete(context: Context, identifier: String) {
        // The folder is removed before the manifest is read, so the files go even when the
        // manifest has no pack array.
        packDir(context, identifier).deleteRecursively()
        val array = readManifestRoot(context).optJSONArray("sticker_packs") ?: return
        val kept = JSONArray()
        for (i in 0 until array.length()) {
            val pack = array.optJSONObject(i) ?: continue
            // Every entry with this identifier is dropped, and entries that are not JSON objects
            // are left out of the rewritten array.
            if (pack.optString("identifier") != identifier) kept.put(pack)
        }
        manifestFile(context).writeText(manifestRoot(kept).toString())
        Log.d(TAG, "Pack local eliminado: $identifier")
    }
}
