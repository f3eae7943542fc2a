package com.velvoza.sonidostickers.sound

import android.content.Context
import java.io.File

/**
 * Audio suelto en la biblioteca.
 * fileName es relativo a filesDir/AudioLibrary.
 */
data class AudioLibraryItem(
    val id: String,
    val displayName: String,
    val fileName: String,
    val durationMs: Long,
    val source: String,
    val createdAt: Long
) {
    /**
     * Resolves against the library folder; the file may no longer exist.
     */
    fun file(context: Context): File = File(AudioLibrary.dir(context), fileName)
}
