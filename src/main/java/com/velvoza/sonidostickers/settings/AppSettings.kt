/*
 * Keeps one boolean cache setting in a JSON file under the app's files directory, reading the file
 * again on every call. Saving rereads the JSON, sets only that key and rewrites the whole object,
 * so other stored keys are kept. A failed save is logged, not thrown.
 */
package com.velvoza.sonidostickers.settings

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

/** Preferencias simples de la app. */
object AppSettings {
    private const val FILE_NAME = "settings.json"
    private const val KEY_CACHE = "cacheStickers"
    private const val TAG = "AppSettings"

    private fun file(context: Context) = File(context.filesDir, FILE_NAME)

    private fun read(context: Context): JSONObject =
        runCatching {
            // A missing or unparseable file yields an empty object, so the default applies.
            file(context).takeIf { it.exists() }?.let { JSONObject(it.readText()) } ?: JSONObject()
        }.getOrElse { JSONObject() }

    /** true si los stickers de Audio se cachean localmente (por defecto sí). */
    fun isCacheEnabled(context: Context): Boolean = read(context).optBoolean(KEY_CACHE, true)

    fun setCacheEnabled(
        context: Context,
        enabled: Boolean,
    ) {
        runCatching {
            val json = read(context).apply { put(KEY_CACHE, enabled) }
            file(context).writeText(json.toString())
        }.onFailure { Log.w(TAG, "No se pudo guardar el ajuste de caché", it) }
    }
}
