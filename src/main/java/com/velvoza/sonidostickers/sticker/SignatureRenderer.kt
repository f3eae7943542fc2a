package com.velvoza.sonidostickers.sticker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Dibuja la firma "creado por <autor>" sobre un bitmap de sticker.
 */
object SignatureRenderer {

    /**
     * Estampa la firma abajo a la izquierda. No hace nada si [author] está vacío.
     * Muta [bitmap] (debe ser un bitmap mutable).
     */
    fun draw(bitmap: Bitmap, author: String) {
        val name = author.trim()
        if (name.isEmpty()) return

        // Canvas needs a mutable bitmap; an immutable one makes this throw.
        val canvas = Canvas(bitmap)
        val text = "creado por $name"

        val textPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                // All sizes scale with the width. On a 512 px sticker, the text is about 19.5 px,
                // the margin about 23 px, padX about 14.3 px and padY about 8.2 px.
                textSize = bitmap.width * 0.038f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                setShadowLayer(4f, 0f, 2f, Color.argb(180, 0, 0, 0))
            }

        val margin = bitmap.width * 0.045f
        val textWidth = textPaint.measureText(text)
        val metrics = textPaint.fontMetrics
        val textHeight = metrics.descent - metrics.ascent
        val padX = bitmap.width * 0.028f
        val padY = bitmap.width * 0.016f

        val boxLeft = margin
        val boxBottom = bitmap.height - margin
        val boxTop = boxBottom - textHeight - padY * 2f
        val boxRight = boxLeft + textWidth + padX * 2f

        // Fondo semitransparente redondeado para que la firma se lea sobre cualquier color.
        val bgPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(130, 0, 0, 0) }
        // A radius of half the box height gives rounded pill-shaped ends.
        val radius = (boxBottom - boxTop) / 2f
        canvas.drawRoundRect(RectF(boxLeft, boxTop, boxRight, boxBottom), radius, radius, bgPaint)

        // The baseline is placed so the descenders end padY above the bottom of the box.
        canvas.drawText(text, boxLeft + padX, boxBottom - padY - metrics.descent, textPaint)
    }
}
