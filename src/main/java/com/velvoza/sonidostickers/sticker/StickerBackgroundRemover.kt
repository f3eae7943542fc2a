/*
 * Returns a StickerSource whose frames carry the chosen background. WHITE and BLACK paint each
 * frame over a solid fill, and TRANSPARENT runs a selfie segmenter on each frame and scales every
 * pixel's alpha by the person score. Both transforming paths build new ARGB_8888 bitmaps and
 * rebuild the source through wrap, leaving the input frames unchanged.
 */
package com.velvoza.sonidostickers.sticker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.velvoza.sonidostickers.sound.StickerSource
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Aplica a los fotogramas de un sticker el modo de fondo elegido: original,
 * transparente (segmentando a la persona con ML Kit) o un color sólido.
 */
object StickerBackgroundRemover {

    fun apply(source: StickerSource, mode: StickerBackgroundMode): StickerSource = when (mode) {
        StickerBackgroundMode.ORIGINAL -> source
        StickerBackgroundMode.TRANSPARENT -> removePersonBackground(source)
        StickerBackgroundMode.WHITE -> composite(source, Color.WHITE)
        StickerBackgroundMode.BLACK -> composite(source, Color.BLACK)
    }

    private fun composite(source: StickerSource, color: Int): StickerSource {
        val frames = source.frames.map { frame ->
            Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888).also { output ->
                Canvas(output).apply {
                    drawColor(color)
                    // The fill is opaque and the frame is drawn over it, so the colour shows
                    // through only where the frame was transparent and the result has no
                    // transparency.
                    drawBitmap(frame, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                }
            }
        }
        return wrap(source, frames)
    }

    private fun removePersonBackground(source: StickerSource): StickerSource {
        val options = SelfieSegmenterOptions.Builder()
            .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
            .enableRawSizeMask()
            .build()
        val segmenter = Segmentation.getClient(options)

        fun SegmentationMask.alphaAt(x: Int, y: Int, sourceWidth: Int, sourceHeight: Int): Float {
            // The raw-size mask can be smaller than the frame, so coordinates scale
            // proportionally: a 512-pixel frame with a 256-pixel mask maps x = 511 to 511 * 256 /
            // 512 = 255.
            val maskX = (x * width / sourceWidth).coerceAtMost(width - 1)
            val maskY = (y * height / sourceHeight).coerceAtMost(height - 1)
            // Each mask entry is a 4-byte float, hence the byte offset index * 4. The duplicate
            // lets the byte order be set without touching the mask's own buffer.
            val index = maskX + maskY * width
            // El modelo ML Kit Selfie devuelve probabilidades en FLOAT32, en orden nativo.
            return buffer.duplicate().order(ByteOrder.nativeOrder())
                .getFloat(index * 4)
                .coerceIn(0f, 1f)
        }

        return try {
            // Tasks.await blocks for up to 45 seconds per frame, so this path has to run off the
            // main thread. A timeout lands in the catch below.
            val frames = source.frames.map { frame ->
                val mask = Tasks.await(
                    segmenter.process(InputImage.fromBitmap(frame, 0)),
                    45L,
                    TimeUnit.SECONDS
                )
                val sourcePixels = IntArray(frame.width * frame.height)
                val outputPixels = IntArray(sourcePixels.size)
                frame.getPixels(sourcePixels, 0, frame.width, 0, 0, frame.width, frame.height)

                for (y in 0 until frame.height) {
                    for (x in 0 until frame.width) {
                        val personScore = mask.alphaAt(x, y, frame.width, frame.height)
                        // Scores up to 0.18 give alpha 0, and scores of 0.80 or more keep the
                        // source alpha. Between them the ramp is linear: 0.49 gives 0.5, so a
                        // source alpha of 255 becomes 128.
                        val alpha = ((personScore - 0.18f) / 0.62f)
                            .coerceIn(0f, 1f)
                            .let { (Color.alpha(sourcePixels[x + y * frame.width]) * it).roundToInt() }
                            .coerceIn(0, 255)
                        outputPixels[x + y * frame.width] =
                            alpha shl 24 or (sourcePixels[x + y * frame.width] and 0x00FFFFFF)
                    }
                }
                Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888).apply {
                    setPixels(outputPixels, 0, frame.width, 0, 0, frame.width, frame.height)
                }
            }
            wrap(source, frames)
        } catch (error: Throwable) {
            // Any failure, including a timeout, reaches callers as this message with the cause
            // attached.
            throw IllegalStateException("No se pudo quitar el fondo. Comprueba tu conexión e inténtalo otra vez.", error)
        } finally {
            segmenter.close()
        }
    }

    /**
     * More than one frame becomes Animated with the source's original durations. Otherwise the
     * single first frame becomes Static.
     */
    private fun wrap(source: StickerSource, frames: List<Bitmap>): StickerSource =
        if (frames.size > 1) StickerSource.Animated(frames, source.durationsMs)
        else StickerSource.Static(frames.first())
}
