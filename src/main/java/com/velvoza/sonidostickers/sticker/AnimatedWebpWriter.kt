package com.velvoza.sonidostickers.sticker

import android.graphics.Bitmap
import android.os.Build
import java.io.ByteArrayOutputStream

/**
 * Escribe un WebP animado (RIFF/VP8X/ANIM/ANMF): cada fotograma lleva el flujo VP8/VP8L (y su ALPH)
 * que produce Bitmap.compress, con su duración.
 */
object AnimatedWebpWriter {
    /** WhatsApp rejects animated stickers over 500 KB. */
    private const val MAX_BYTES = 500_000

    /** Quality drops until the file fits in MAX_BYTES; if nothing fits, the quality-5 result is returned. */
    fun encodeBytes(frames: List<Bitmap>, durationsMs: List<Int>): ByteArray {
        var bytes = ByteArray(0)
        for (quality in intArrayOf(75, 50, 30, 15, 5)) {
            bytes = encode(frames, durationsMs, quality)
            if (bytes.size <= MAX_BYTES) break
        }
        return bytes
    }

    private fun encode(frames: List<Bitmap>, durationsMs: List<Int>, quality: Int): ByteArray {
        val body = ByteArrayOutputStream()
        body.write("WEBP".toByteArray())
        // Flags: alpha (0x10) and animation (0x02); the canvas is the first frame's size.
        body.chunk("VP8X", ByteArrayOutputStream().apply { put(0x12, 4); put(frames[0].width - 1, 3); put(frames[0].height - 1, 3) })
        // Transparent background colour, endless loop.
        body.chunk("ANIM", ByteArrayOutputStream().apply { put(0, 4); put(0, 2) })
        frames.forEachIndexed { i, frame ->
            body.chunk("ANMF", ByteArrayOutputStream().apply {
                put(0, 6)
                put(frame.width - 1, 3)
                put(frame.height - 1, 3)
                put(durationsMs[i], 3)
                // 0x02: the frame replaces the canvas instead of blending with it; no disposal.
                write(0x02)
                write(bitstream(frame, quality))
            })
        }
        return ByteArrayOutputStream().apply {
            write("RIFF".toByteArray())
            put(body.size(), 4)
            body.writeTo(this)
        }.toByteArray()
    }

    /** Keeps the ALPH, VP8 and VP8L chunks of a single-image WebP, dropping RIFF and VP8X. */
    private fun bitstream(frame: Bitmap, quality: Int): ByteArray {
        // WEBP_LOSSY solo existe desde API 30; antes, WEBP con calidad < 100 ya es con pérdida.
        @Suppress("DEPRECATION")
        val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
        val webp = ByteArrayOutputStream().also {
            check(frame.compress(format, quality, it)) { "No se pudo codificar el sticker a WebP" }
        }.toByteArray()
        val out = ByteArrayOutputStream()
        var p = 12
        while (p + 8 <= webp.size) {
            val id = String(webp, p, 4, Charsets.US_ASCII)
            val size = (0 until 4).fold(0) { v, i -> v or ((webp[p + 4 + i].toInt() and 0xFF) shl (8 * i)) }
            val end = minOf(webp.size, p + 8 + size + (size and 1))
            if (id == "ALPH" || id == "VP8 " || id == "VP8L") out.write(webp, p, end - p)
            p = end
        }
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.put(value: Int, n: Int) = repeat(n) { write(value shr (8 * it)) }

    private fun ByteArrayOutputStream.chunk(id: String, payload: ByteArrayOutputStream) {
        write(id.toByteArray())
        put(payload.size(), 4)
        payload.writeTo(this)
        if (payload.size() % 2 == 1) write(0)
    }
}
