package com.velvoza.sonidostickers.sound

import android.graphics.Bitmap

/**
 * Fotogramas de un sticker, ya a [Mp4StickerEncoder.SIZE] x [Mp4StickerEncoder.SIZE].
 */
sealed class StickerSource {
    abstract val frames: List<Bitmap>
    abstract val durationsMs: List<Int>

    val firstFrame: Bitmap get() = frames.first()

    /** The animation loops: with frames of 100 ms and 200 ms, 350 ms gives the first frame. */
    fun frameAt(ms: Int): Bitmap {
        val total = durationsMs.sum()
        if (frames.size == 1 || total <= 0) return firstFrame
        var left = ms % total
        frames.forEachIndexed { i, frame ->
            left -= durationsMs[i]
            if (left < 0) return frame
        }
        return frames.last()
    }

    class Static(val bitmap: Bitmap) : StickerSource() {
        override val frames = listOf(bitmap)
        override val durationsMs = listOf(0)
    }

    class Animated(override val frames: List<Bitmap>, override val durationsMs: List<Int>) : StickerSource()
}
