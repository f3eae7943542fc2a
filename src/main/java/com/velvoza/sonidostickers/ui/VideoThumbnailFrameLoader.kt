/*
 * Pulls one still frame near the start of a video file as a Bitmap, or null when that frame can't
 * be read.
 */
package com.velvoza.sonidostickers.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File

internal class VideoThumbnailFrameLoader(private val file: File) {

    fun loadFrame(): Bitmap? {
        var bitmap: Bitmap? = null
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            // Time is in microseconds, so 0 means the start; CLOSEST_SYNC takes the nearest key
            // frame, which avoids decoding to an exact timestamp.
            bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Throwable) {
            // Any failure yields no thumbnail; the retriever is released either way.
            bitmap = null
        } finally {
            retriever.release()
        }
        return bitmap
    }
}
