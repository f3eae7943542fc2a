package com.velvoza.sonidostickers.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import com.velvoza.sonidostickers.net.AudioSticker
import com.velvoza.sonidostickers.net.AudioStickersClient
import java.io.File

/**
 * Caché local de las imágenes y sonidos de los stickers.
 */
object MediaCache {

    private const val TAG = "MediaCache"
    private const val DIR_NAME = "sticker_cache"

    private fun dir(context: Context): File =
        File(context.filesDir, DIR_NAME).apply { if (!exists()) mkdirs() }

    /**
     * Every character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '_', so no token can add a
     * path separator. Tokens "a/b" and "a_b" share one file.
     */
    private fun safeName(token: String): String =
        token.replace(Regex("[^A-Za-z0-9._-]"), "_")

    fun webpFile(context: Context, token: String): File =
        File(dir(context), "${safeName(token)}.webp")

    fun soundFile(context: Context, token: String): File =
        File(dir(context), "${safeName(token)}.m4a")

    /**
     * A zero-length file counts as not cached, like a missing one.
     */
    private fun localUrl(file: File): String? =
        if (file.exists() && file.length() > 0) Uri.fromFile(file).toString() else null

    /** URL `file://` de la imagen ya cacheada, o `null` si no está en local. */
    fun cachedWebp(context: Context, token: String): String? = localUrl(webpFile(context, token))

    /** URL `file://` del sonido ya cacheado, o `null` si no está en local. */
    fun cachedSound(context: Context, token: String): String? = localUrl(soundFile(context, token))

    /**
     * Descarga (si hace falta) la imagen y el sonido de un sticker y los
     * deja en la caché local. Cualquier fallo se registra y no se propaga.
     */
    suspend fun cacheSticker(context: Context, sticker: AudioSticker) {
        if (sticker.webpUrl.isNotBlank()) {
            runCatching {
                val webp = webpFile(context, sticker.token)
                // A missing file also reports length 0, so both missing and empty files trigger a
                // download. A non-empty file is never fetched again.
                if (webp.length() == 0L) {
                    AudioStickersClient.downloadTo(sticker.webpUrl, webp)
                }
            }.onFailure { Log.w(TAG, "No se pudo cachear la imagen ${sticker.token}", it) }
        }
        // El audio es opcional.
        if (sticker.hasAudio) {
            // Each download has its own runCatching, so a failed image still lets the audio be
            // cached.
            runCatching {
                val sound = soundFile(context, sticker.token)
                if (sound.length() == 0L) {
                    AudioStickersClient.downloadTo(
                        AudioStickersClient.soundUrl(sticker.token),
                        sound
                    )
                }
            }.onFailure { Log.w(TAG, "No se pudo cachear el audio ${sticker.token}", it) }
        }
    }

    /** Borra toda la caché local (imágenes y sonidos). */
    fun clear(context: Context) {
        // Only direct children are deleted. Failed deletes are ignored.
        runCatching { dir(context).listFiles()?.forEach { it.delete() } }
    }

    /** Tamaño total de la caché, en bytes. */
    fun sizeBytes(context: Context): Long =
        dir(context).listFiles()?.sumOf { it.length() } ?: 0L
}
