/*
 * Holds a decoded audio file's rate, duration and peaks; release() deletes the file.
 */
package com.velvoza.sonidostickers.sound

import java.io.File

class DecodedAudio(
    val file: File,
    val sampleRate: Int,
    val durationMs: Long,
    val peaks: FloatArray,
    val displayName: String,
) {
    val sampleCount: Long get() = durationMs * sampleRate / 1000

    fun release() {
        if (file.exists()) file.delete()
    }
}
