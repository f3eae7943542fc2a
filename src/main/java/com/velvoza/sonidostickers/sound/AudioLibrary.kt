/*
 * Keeps a library of standalone audio files in a private app directory, with their metadata stored
 * as a JSON array index beside them. Imports from a content Uri, a local file or a URL all copy
 * the bytes into that directory under a fresh id and then call register, which measures the
 * duration and rewrites the index. Reads go through list, which drops entries whose file is gone
 * and sorts them newest first. Register, rename and delete each read the index through list and
 * then write the whole file back.
 */
package com.velvoza.sonidostickers.sound

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Biblioteca de audios sueltos. Index JSON en filesDir/AudioLibrary.
 */
object AudioLibrary {
    private const val INDEX = "index.json"

    /**
     * These values go into each entry's "source" field, and list falls back to SOURCE_FILE when an
     * entry lacks that field.
     */
    const val SOURCE_FILE = "Archivo"
    const val SOURCE_URL = "URL"
    const val SOURCE_VOICE = "Voz"

    /**
     * Every library path is resolved through here, including AudioLibraryItem.file, so the
     * directory is created on first use.
     */
    fun dir(context: Context): File {
        val d = File(context.filesDir, "AudioLibrary")
        if (!d.exists()) d.mkdirs()
        return d
    }

    private fun indexFile(context: Context) = File(dir(context), INDEX)

    fun list(context: Context): List<AudioLibraryItem> {
        val idx = indexFile(context)
        if (!idx.exists()) return emptyList()
        // Any malformed entry or unreadable index makes the whole result empty rather than
        // partial; that index is kept aside, so the next write doesn't overwrite its audios.
        return runCatching {
            val arr = JSONArray(idx.readText())
            val out = mutableListOf<AudioLibraryItem>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val item = AudioLibraryItem(
                    id = o.getString("id"),
                    displayName = o.getString("displayName"),
                    fileName = o.getString("fileName"),
                    durationMs = o.optLong("durationMs", 0L),
                    source = o.optString("source", SOURCE_FILE),
                    createdAt = o.optLong("createdAt", 0L)
                )
                // Entries whose audio file is missing are skipped, and because every write is
                // built from list, the next write drops them from the index as well.
                if (File(dir(context), item.fileName).exists()) out.add(item)
            }
            // Entries without createdAt read as 0, so they sort last.
            out.sortedByDescending { it.createdAt }
        }.getOrElse {
            // The index is renamed to a name like index.json.<millis>.bad, so the next writeIndex
            // starts a fresh index file.
            idx.renameTo(File(dir(context), "$INDEX.${System.currentTimeMillis()}.bad"))
            emptyList()
        }
    }

    private fun writeIndex(context: Context, items: List<AudioLibraryItem>) {
        val arr = JSONArray().apply {
            items.forEach {
                put(JSONObject().apply {
                    put("id", it.id)
                    put("displayName", it.displayName)
                    put("fileName", it.fileName)
                    put("durationMs", it.durationMs)
                    put("source", it.source)
                    put("createdAt", it.createdAt)
                })
            }
        }
        // The whole index is replaced on each call, never appended to; the order written here does
        // not matter because list sorts again on read.
        indexFile(context).writeText(arr.toString())
    }

    /** Importa un audio elegido del almacenamiento. */
    fun importFromUri(context: Context, uri: Uri, displayName: String?): AudioLibraryItem {
        // The caller's name wins, then the provider's DISPLAY_NAME, and then the literal "Audio".
        val name = displayName ?: queryName(context, uri) ?: "Audio"
        val ext = extensionFor(context.contentResolver.getType(uri), name)
        val id = newId()
        val out = File(dir(context), id + ext)
        // A null stream from the resolver becomes an IllegalStateException, so the item is never
        // registered.
        context.contentResolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { input.copyTo(it) }
        } ?: throw IllegalStateException("No se pudo leer el audio")
        return register(context, id, name, out, SOURCE_FILE)
    }

    /** Importa un archivo ya grabado (ej. grabación de voz) a la biblioteca. */
    fun importFromFile(context: Context, file: File, displayName: String?, source: String): AudioLibraryItem {
        // The extension comes from the source file name, so a download is staged under the
        // extension of its URL.
        val ext = extensionFor(null, file.name)
        val id = newId()
        val out = File(dir(context), id + ext)
        file.inputStream().use { input -> out.outputStream().use { input.copyTo(it) } }
        return register(context, id, displayName ?: file.nameWithoutExtension, out, source)
    }

    /** Descarga un audio desde una URL directa a la biblioteca. */
    fun importFromUrl(context: Context, url: String, displayName: String?): AudioLibraryItem {
        val clean = url.trim()
        require(clean.isNotEmpty()) { "Introduce una URL válida" }
        // The extension comes from the last path segment with the query cut off, so a URL ending
        // in clip.ogg?x=1 gives a temp file ending in ".ogg".
        val tmp = File(context.cacheDir, "audio_dl_${System.currentTimeMillis()}" +
            extensionFor(null, clean.substringAfterLast('/').substringBefore('?')))
        try {
            download(clean, tmp)
            // A URL ending in '/' yields a blank segment and falls back to the default name;
            // otherwise the segment keeps its extension in the name.
            val name = displayName ?: clean.substringAfterLast('/').substringBefore('?')
                .ifBlank { "Audio desde URL" }
            return importFromFile(context, tmp, name, SOURCE_URL)
        } finally {
            // The temp file is removed on both success and failure, because importFromFile has
            // already copied it into the library.
            tmp.delete()
        }
    }

    private fun register(
        context: Context,
        id: String,
        name: String,
        file: File,
        source: String
    ): AudioLibraryItem {
        val item = AudioLibraryItem(
            id = id,
            displayName = name.ifBlank { "Audio" },
            fileName = file.name,
            durationMs = durationOf(file),
            source = source,
            createdAt = System.currentTimeMillis()
        )
        // Calling list here re-reads the index on disk, so if the index was just set aside as bad,
        // the new index holds only this item.
        writeIndex(context, list(context) + item)
        return item
    }

    fun rename(context: Context, item: AudioLibraryItem, newName: String): AudioLibraryItem {
        // A name that is blank after trimming keeps the old displayName.
        val updated = item.copy(displayName = newName.trim().ifBlank { item.displayName })
        // If no entry has this id, the index is still rewritten, just without any change.
        writeIndex(context, list(context).map { if (it.id == item.id) updated else it })
        return updated
    }

    fun delete(context: Context, item: AudioLibraryItem) {
        // The audio file is removed before the index entry is.
        File(dir(context), item.fileName).delete()
        writeIndex(context, list(context).filter { it.id != item.id })
    }

    /**
     * Any failure, such as an unreadable or non-audio file, returns 0, the same as a missing
     * duration key; the retriever is released on every path.
     */
    fun durationOf(file: File): Long {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(file.absolutePath)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (_: Throwable) {
            0L
        } finally {
            mmr.release()
        }
    }

    /**
     * The id is "aud_" followed by 12 hex characters, 16 characters in all, and it doubles as the
     * file's base name.
     */
    private fun newId(): String = "aud_" + UUID.randomUUID().toString().replace("-", "").take(12)

    private fun queryName(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, null, null, null, null)?.use {
            val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && it.moveToFirst()) it.getString(idx) else null
        }
    }.getOrNull()

    /**
     * Only a 1 to 5 character suffix after the last dot counts: "a.flac" gives ".flac", while
     * "a.backup1" or a name with no dot falls through to the MIME type.
     */
    private fun extensionFor(mime: String?, name: String): String {
        val fromName = name.substringAfterLast('.', "")
        if (fromName.isNotEmpty() && fromName.length <= 5) return ".$fromName"
        return when {
            mime == null -> ".m4a"
            // Order matters: "audio/mpeg" hits this branch and gives ".mp3", while "audio/mp4"
            // reaches the next one and gives ".m4a".
            mime.contains("mpeg") || mime.contains("mp3") -> ".mp3"
            mime.contains("mp4") || mime.contains("m4a") || mime.contains("aac") -> ".m4a"
            mime.contains("ogg") -> ".ogg"
            mime.contains("wav") -> ".wav"
            mime.contains("flac") -> ".flac"
            else -> ".m4a"
        }
    }

    // Sigue las redirecciones a mano, con un máximo de 6 conexiones.
    private fun download(url: String, destination: File) {
        var currentUrl = url
        // If all 6 responses are redirects, the loop ends and the final throw reports too many
        // redirects.
        repeat(6) {
            val connection = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                // Following redirects by hand also lets http to https hops through, which
                // HttpURLConnection's automatic following does not do.
                instanceFollowRedirects = false
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Android) StickersPRO")
                connect()
            }
            val code = connection.responseCode
            if (code in 300..399) {
                var location = connection.getHeaderField("Location")
                connection.disconnect()
                if (location.isNullOrBlank()) throw IllegalStateException("Redirección inválida")
                // A relative Location such as /files/a.mp3 is resolved against the current URL.
                if (!location.startsWith("http")) location = URL(URL(currentUrl), location).toString()
                currentUrl = location
                // This only moves on to the next iteration with the new URL.
                return@repeat
            }
            if (code !in 200..299) {
                connection.disconnect()
                throw IllegalStateException("No se pudo descargar el audio (HTTP $code)")
            }
            connection.inputStream.use { input ->
                destination.outputStream().use { input.copyTo(it) }
            }
            connection.disconnect()
            // Because repeat is inline, this return leaves download itself, not just the lambda.
            return
        }
        throw IllegalStateException("Demasiadas redirecciones al descargar el audio")
    }
}
