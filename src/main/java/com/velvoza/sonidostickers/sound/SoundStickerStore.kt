/*
 * Keeps a private library of folders and mp4 sound stickers, backed by one JSON index file inside
 * a directory under the app's external files, or its internal files when there are none. Each
 * public change reads the whole index through readRoot, edits the lists in memory and writes a
 * full snapshot back through writeRoot, so the index file is the only shared state. Sticker files
 * are copied into the same directory and the index stores their absolute paths. saveToGallery
 * stands apart, copying an mp4 into the shared video collection through MediaStore.
 */
package com.velvoza.sonidostickers.sound

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Biblioteca particular: carpetas con nombre + autor, y stickers de sonido (mp4) dentro de ellas.
 * Todo vive bajo sound_stickers/ en los archivos externos de la app (o filesDir si no hay).
 */
object SoundStickerStore {

    private const val DIR_NAME = "sound_stickers"
    private const val INDEX_NAME = "index.json"

    /**
     * mkdirs runs on every call, so every caller gets a directory that exists before it reads or
     * writes there.
     */
    private fun dir(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, DIR_NAME).apply { mkdirs() }

    private fun indexFile(context: Context) = File(dir(context), INDEX_NAME)

    // --- Carpetas ---

    fun listFolders(context: Context): List<SoundFolder> = readRoot(context).first

    /**
     * The id comes from ShareLinks.newId with the "f_" prefix, and a blank name or author falls
     * back to a default. The new folder goes at the end of the list, and readRoot keeps folders in
     * file order.
     */
    fun createFolder(context: Context, name: String, author: String): SoundFolder {
        val folder = SoundFolder(
            id = ShareLinks.newId("f_"),
            name = name.trim().ifBlank { "Mi carpeta" },
            author = author.trim().ifBlank { "@autor" },
            createdAt = System.currentTimeMillis()
        )
        val (folders, stickers) = readRoot(context)
        writeRoot(context, folders + folder, stickers)
        return folder
    }

    fun updateFolder(context: Context, id: String, name: String, author: String) {
        val (folders, stickers) = readRoot(context)
        val updated = folders.map {
            if (it.id == id) it.copy(
                name = name.trim().ifBlank { it.name },
                author = author.trim()
            ) else it
        }
        writeRoot(context, updated, stickers)
    }

    /**
     * Borra la carpeta. Si deleteStickers=true, también borra sus stickers;
     * si no, los stickers quedan sin carpeta (folderId = null).
     */
    fun deleteFolder(context: Context, id: String, deleteStickers: Boolean) {
        val (folders, stickers) = readRoot(context)
        val newFolders = folders.filterNot { it.id == id }
        val newStickers = if (deleteStickers) {
            // The files are deleted before the index is written. Any entry whose file is gone is
            // dropped by parseStickers on the next read.
            stickers.filter { it.folderId == id }.forEach { it.file.delete() }
            stickers.filterNot { it.folderId == id }
        } else {
            stickers.map { if (it.folderId == id) it.copy(folderId = null) else it }
        }
        writeRoot(context, newFolders, newStickers)
    }

    // --- Stickers ---

    fun save(
        context: Context,
        source: File,
        displayName: String,
        durationMs: Long,
        folderId: String? = null
    ): SoundStickerItem {
        // The copy is named after the id, so parseStickers' fallback id from the file name matches
        // it.
        val id = ShareLinks.newId("s_")
        val target = File(dir(context), "$id.mp4")
        source.copyTo(target, overwrite = true)
        // folderId is not checked against existing folders.
        val item = SoundStickerItem(id, displayName, target, System.currentTimeMillis(), durationMs, folderId)
        val (folders, stickers) = readRoot(context)
        // Prepending has no effect on order, since readRoot sorts stickers by createdAt.
        writeRoot(context, folders, listOf(item) + stickers)
        return item
    }

    fun list(context: Context): List<SoundStickerItem> = readRoot(context).second

    /**
     * Passing null returns the stickers that have no folder.
     */
    fun listByFolder(context: Context, folderId: String?): List<SoundStickerItem> =
        list(context).filter { it.folderId == folderId }

    /** Mueve un sticker existente a otra carpeta (o a ninguna si folderId = null). */
    fun move(context: Context, item: SoundStickerItem, folderId: String?) {
        val (folders, stickers) = readRoot(context)
        // Only item.id is used to find the entry; the other fields of item are ignored.
        val updated = stickers.map { if (it.id == item.id) it.copy(folderId = folderId) else it }
        writeRoot(context, folders, updated)
    }

    fun delete(context: Context, item: SoundStickerItem) {
        // The file goes first; if it is already missing, the index entry is still removed.
        item.file.delete()
        val (folders, stickers) = readRoot(context)
        writeRoot(context, folders, stickers.filterNot { it.id == item.id })
    }

    // --- Índice ---

    private fun readRoot(context: Context): Pair<List<SoundFolder>, List<SoundStickerItem>> {
        val file = indexFile(context)
        // A missing index counts as an empty library, and no file is created until the first
        // write.
        if (!file.exists()) return emptyList<SoundFolder>() to emptyList()
        return try {
            val raw = file.readText().trim()
            // Array plano de stickers, sin carpetas.
            if (raw.startsWith("[")) {
                emptyList<SoundFolder>() to parseStickers(JSONArray(raw))
            } else {
                val obj = JSONObject(raw)
                val foldersArr = obj.optJSONArray("folders") ?: JSONArray()
                val folders = (0 until foldersArr.length()).mapNotNull { i ->
                    val f = foldersArr.optJSONObject(i) ?: return@mapNotNull null
                    // Folders without an id are skipped, so the stickers that point to them show
                    // up under no matching folder.
                    val id = f.optString("id").ifEmpty { return@mapNotNull null }
                    SoundFolder(
                        id = id,
                        name = f.optString("name", "Carpeta"),
                        author = f.optString("author").ifBlank { "@autor" },
                        createdAt = f.optLong("createdAt")
                    )
                }
                folders to parseStickers(obj.optJSONArray("stickers") ?: JSONArray())
            }
        } catch (_: Throwable) {
            // An index that can't be read is kept aside, so the next write doesn't overwrite its
            // folders and stickers.
            file.renameTo(File(dir(context), "$INDEX_NAME.${System.currentTimeMillis()}.bad"))
            emptyList<SoundFolder>() to emptyList()
        }.let { (folders, stickers) -> folders to stickers.sortedByDescending { it.createdAt } }
    }

    private fun parseStickers(arr: JSONArray): List<SoundStickerItem> {
        val out = mutableListOf<SoundStickerItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val path = o.optString("file")
            val f = File(path)
            // Entries with an empty path or a missing file are dropped here, and the next write
            // leaves them out of the index.
            if (path.isEmpty() || !f.exists()) continue
            out.add(
                SoundStickerItem(
                    id = o.optString("id", f.nameWithoutExtension),
                    displayName = o.optString("displayName", f.name),
                    file = f,
                    createdAt = o.optLong("createdAt"),
                    durationMs = o.optLong("durationMs"),
                    folderId = o.optString("folderId").takeIf { it.isNotEmpty() }
                )
            )
        }
        return out
    }

    private fun writeRoot(
        context: Context,
        folders: List<SoundFolder>,
        stickers: List<SoundStickerItem>
    ) {
        val foldersArr = JSONArray()
        folders.forEach {
            foldersArr.put(JSONObject().apply {
                put("id", it.id)
                put("name", it.name)
                put("author", it.author)
                put("createdAt", it.createdAt)
            })
        }
        val stickersArr = JSONArray()
        stickers.forEach {
            stickersArr.put(JSONObject().apply {
                put("id", it.id)
                put("displayName", it.displayName)
                put("file", it.file.absolutePath)
                put("createdAt", it.createdAt)
                put("durationMs", it.durationMs)
                if (it.folderId != null) put("folderId", it.folderId)
            })
        }
        val root = JSONObject().apply {
            put("folders", foldersArr)
            put("stickers", stickersArr)
        }
        // The whole file is replaced, so callers must pass the complete folder and sticker lists,
        // not just the changes.
        indexFile(context).writeText(root.toString())
    }

    /** Copia un mp4 a la Galería (Movies/Stickers). Devuelve el Uri o null. */
    fun saveToGallery(context: Context, source: File, displayName: String): Uri? {
        val resolver = context.contentResolver
        // A blank name becomes "sticker", so the entry is named "sticker.mp4".
        val safeName = displayName.trim().ifBlank { "sticker" }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "$safeName.mp4")
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            // DATE_ADDED is in seconds while DATE_TAKEN is in milliseconds, hence the division by
            // 1000 on one and not the other.
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
            // From Android Q on, the file goes under Movies/Stickers, and IS_PENDING=1 keeps the
            // entry hidden from other apps until the copy finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Stickers")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        // If insert fails there is no row to clean up, so the method returns null at once.
        val uri = resolver.insert(collection, values) ?: return null
        return try {
            resolver.openOutputStream(uri)?.use { out ->
                source.inputStream().use { input -> input.copyTo(out) }
            }
            // Clearing IS_PENDING makes the finished video visible in the gallery.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            uri
        } catch (_: Exception) {
            // The partly written row is removed. A failure while deleting is ignored, so the
            // caller still gets null.
            try { resolver.delete(uri, null, null) } catch (_: Exception) {}
            null
        }
    }
}
