package com.velvoza.sonidostickers.favorites

import android.content.Context
import android.util.Log
import com.velvoza.sonidostickers.net.AudioSticker
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lista de favoritos guardada en un archivo JSON dentro del directorio
 * privado de la app.
 */
object FavoritesStore {

    private const val TAG = "FavoritesStore"
    private const val FILE_NAME = "favorites.json"

    private fun file(context: Context) = File(context.filesDir, FILE_NAME)

    // Un texto vacío o el literal "null" cuenta como valor ausente.
    private fun readTextOrNull(value: String): String? =
        value.trim().let { if (it.isEmpty() || it == "null") null else it }

    /** Devuelve los favoritos guardados, del más reciente al más antiguo. */
    fun list(context: Context): List<AudioSticker> {
        val f = file(context)
        if (!f.exists()) return emptyList()
        return runCatching {
            val arr = JSONArray(f.readText())
            buildList {
                for (i in 0 until arr.length()) {
                    // Array elements that are not objects are skipped.
                    val o = arr.optJSONObject(i) ?: continue
                    // optString gives "" for a missing key. Entries with a blank token are skipped
                    // instead of failing the whole file.
                    val token = o.optString("token").trim()
                    if (token.isEmpty()) continue
                    add(
                        AudioSticker(
                            token = token,
                            caption = readTextOrNull(o.optString("caption")),
                            category = readTextOrNull(o.optString("category")),
                            creator = readTextOrNull(o.optString("creator")),
                            hasAudio = o.optBoolean("hasAudio", false),
                            webpUrl = o.optString("webpUrl"),
                            thumbnailUrl = o.optString("thumbnailUrl")
                        )
                    )
                }
            }
        }.getOrElse {
            // Archivo corrupto: lo ignoramos y arrancamos con una lista vacía.
            Log.w(TAG, "Favoritos ilegibles, se reinicia el índice", it)
            // The next toggle writes over the unreadable file with a list built from empty, so the
            // old entries are lost.
            emptyList()
        }
    }

    /** Conjunto de tokens guardados. */
    fun tokens(context: Context): Set<String> = list(context).map { it.token }.toSet()

    /** Añade o quita el sticker de la lista. Devuelve `true` si queda como favorito. */
    fun toggle(context: Context, sticker: AudioSticker): Boolean {
        val current = list(context).toMutableList()
        val index = current.indexOfFirst { it.token == sticker.token }
        val nowFavorite: Boolean
        if (index >= 0) {
            current.removeAt(index)
            nowFavorite = false
        } else {
            // Inserting at index 0 keeps the newest-first order that list() promises.
            current.add(0, sticker)
            nowFavorite = true
        }
        write(context, current)
        return nowFavorite
    }

    private fun write(context: Context, items: List<AudioSticker>) {
        val arr = JSONArray()
        items.forEach { s ->
            arr.put(
                JSONObject().apply {
                    put("token", s.token)
                    // Null is stored as "" and read back as null by readTextOrNull, so the absent
                    // value survives the round trip. A caption that is literally "null" comes back
                    // as null.
                    put("caption", s.caption ?: "")
                    put("category", s.category ?: "")
                    put("creator", s.creator ?: "")
                    put("hasAudio", s.hasAudio)
                    put("webpUrl", s.webpUrl)
                    put("thumbnailUrl", s.thumbnailUrl)
                }
            )
        }
        // On failure only a log is written. toggle still returns the new state, even though it was
        // not saved.
        runCatching { file(context).writeText(arr.toString()) }
            .onFailure { Log.w(TAG, "No se pudieron guardar los favoritos", it) }
    }
}
