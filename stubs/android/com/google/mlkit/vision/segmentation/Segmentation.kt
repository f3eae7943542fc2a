// Stand-in for ML Kit selfie segmentation (not served here; its on-device model can't run here):
// a pixel gets confidence 1 when it differs clearly from the image's top-left corner colour, else 0,
// so a plain background is removed.
package com.google.mlkit.vision.segmentation

import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

class SegmentationMask(val width: Int, val height: Int, val buffer: ByteBuffer)

class Segmenter internal constructor() {
    fun process(image: InputImage): Task<SegmentationMask> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val corner = pixels[0]
        val buffer = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.nativeOrder())
        for (p in pixels) {
            val distance = abs(Color.red(p) - Color.red(corner)) + abs(Color.green(p) - Color.green(corner)) +
                abs(Color.blue(p) - Color.blue(corner)) + abs(Color.alpha(p) - Color.alpha(corner))
            buffer.putFloat(if (distance > 48) 1f else 0f)
        }
        buffer.rewind()
        return Task(SegmentationMask(bitmap.width, bitmap.height, buffer))
    }

    fun close() {}
}

object Segmentation {
    fun getClient(options: SelfieSegmenterOptions) = Segmenter()
}
