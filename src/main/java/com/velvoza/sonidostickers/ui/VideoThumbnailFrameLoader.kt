package com.velvoza.sonidostickers.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File

internal class VideoThumbnailFrameLoader(private val file: File) {

    fun loadFrame(): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(file.absolutePath)
            // Takes the sync frame nearest the start; the result can be null when no frame
            // decodes.
            bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            retriever.release()
        } catch (e: Throwable) {
            // Any failure, including on release, yields no thumbnail
            bitmap = null
        }
        // Callers must handle null.
        return bitmap
    }
}
