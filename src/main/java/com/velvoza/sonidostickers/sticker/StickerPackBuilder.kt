/*
 * Encodes a list of sticker sources into the WebP bytes of a pack. It first requires 3 to 30
 * sources that are either all static or all animated. It then draws the trimmed author on copies
 * of every frame and encodes each sticker, using AnimatedWebpWriter for multi-frame sources and a
 * size-limited lossy WebP for single frames. It also builds a tray icon from the first source's
 * first frame. Static stickers and the tray share compressWebp, which lowers quality until a byte
 * limit fits, and their callers reject anything still over the limit.
 */
package com.velvoza.sonidostickers.sticker

import android.graphics.Bitmap
import android.os.Build
import com.velvoza.sonidostickers.sound.StickerSource
import java.io.ByteArrayOutputStream

object StickerPackBuilder {

    const val CANVAS_SIZE = 512
    const val MIN_STICKER_COUNT = 3
    const val MAX_STICKER_COUNT = 30

    private const val STATIC_STICKER_MAX_BYTES = 100_000
    private const val TRAY_MAX_BYTES = 50_000
    private const val TRAY_SIZE = 192

    class BuiltSticker(val webp: ByteArray, val emojis: List<String>)
    class BuiltPack(val trayWebp: ByteArray, val stickers: List<BuiltSticker>, val animated: Boolean)

    fun buildPack(sources: List<StickerSource>, author: String, emojis: List<String> = emptyList()): BuiltPack {
        require(sources.size >= MIN_STICKER_COUNT) {
            "WhatsApp necesita al menos $MIN_STICKER_COUNT stickers por pack; este tiene ${sources.size}"
        }
        require(sources.size <= MAX_STICKER_COUNT) {
            "WhatsApp permite un máximo de $MAX_STICKER_COUNT stickers por pack"
        }
        /**
         * A pack counts as animated if any source has more than one frame. Two animated sources
         * plus one single-frame source set both flags and fail the check.
         */
        val animated = sources.any { it.frames.size > 1 }
        val mixed = sources.any { it.frames.size <= 1 }
        require(!animated || !mixed) {
            "WhatsApp no permite mezclar stickers estáticos y animados en un mismo pack"
        }

        // El autor, si no queda vacío tras recortarlo, se dibuja como firma en cada fotograma.
        val normalizedAuthor = author.trim()
        /**
         * With no emojis given, every sticker receives the same single default emoji.
         */
        val resolvedEmojis = emojis.ifEmpty { listOf("🙂") }
        val encodedSources = sources.map { encodeSticker(it, normalizedAuthor) }
        return BuiltPack(
            trayWebp = encodeTray(sources.first().firstFrame),
            stickers = encodedSources.map { BuiltSticker(it, resolvedEmojis) },
            animated = animated
        )
    }

    private fun encodeSticker(source: StickerSource, author: String): ByteArray {
        // Mutable copies let the signature be drawn without altering the caller's bitmaps. A null
        // config falls back to ARGB_8888.
        val frames = source.frames.map { it.copy(it.config ?: Bitmap.Config.ARGB_8888, true) }
        if (author.isNotEmpty()) frames.forEach { SignatureRenderer.draw(it, author) }
        return if (frames.size > 1) {
            AnimatedWebpWriter.encodeBytes(frames, source.durationsMs)
        } else {
            staticWebp(frames[0])
        }
    }

    private fun encodeTray(frame: Bitmap): ByteArray {
        // The 192-pixel icon is tried first. If it is still over 50,000 bytes at the lowest
        // quality, it is retried at 96 pixels, and the require below fails if even that is too
        // large.
        var scaled = Bitmap.createScaledBitmap(frame, TRAY_SIZE, TRAY_SIZE, true)
        var bytes = compressWebp(scaled, TRAY_MAX_BYTES)
        if (bytes.size > TRAY_MAX_BYTES) {
            scaled.recycle()
            scaled = Bitmap.createScaledBitmap(frame, TRAY_SIZE / 2, TRAY_SIZE / 2, true)
            bytes = compressWebp(scaled, TRAY_MAX_BYTES)
        }
        if (scaled !== frame) scaled.recycle()
        require(bytes.size <= TRAY_MAX_BYTES) {
            "El icono del pack supera el límite de ${TRAY_MAX_BYTES / 1000} KB de WhatsApp"
        }
        return bytes
    }

    private fun staticWebp(bitmap: Bitmap): ByteArray {
        val bytes = compressWebp(bitmap, STATIC_STICKER_MAX_BYTES)
        require(bytes.size <= STATIC_STICKER_MAX_BYTES) {
            "Un sticker estático supera el límite de ${STATIC_STICKER_MAX_BYTES / 1000} KB de WhatsApp"
        }
        return bytes
    }

    private fun compressWebp(bitmap: Bitmap, maxBytes: Int): ByteArray {
        // WEBP_LOSSY solo existe desde API 30; en versiones anteriores se usa WEBP.
        // Se baja la calidad paso a paso hasta caber en maxBytes.
        @Suppress("DEPRECATION")
        val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            Bitmap.CompressFormat.WEBP
        }
        var bytes: ByteArray? = null
        // Quality steps down until the output fits. With a limit of 100,000, outputs of 120,000 at
        // 90 and 95,000 at 80 stop at 80. If no step fits, the quality-5 bytes are returned and
        // the caller's require rejects them.
        for (quality in intArrayOf(90, 80, 70, 60, 50, 40, 30, 20, 10, 5)) {
            val out = ByteArrayOutputStream()
            check(bitmap.compress(format, quality, out)) { "No se pudo codificar el sticker a WebP" }
            bytes = out.toByteArray()
            if (bytes.size <= maxBytes) break
        }
        return bytes ?: error("No se pudo codificar el sticker a WebP")
    }
}
