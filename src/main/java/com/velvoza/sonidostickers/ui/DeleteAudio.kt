/*
 * Deletes one audio library item by passing the context and item straight to AudioLibrary.delete.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context
import com.velvoza.sonidostickers.sound.AudioLibrary
import com.velvoza.sonidostickers.sound.AudioLibraryItem

internal suspend fun deleteAudio(context: Context, item: AudioLibraryItem) {
    AudioLibrary.delete(context, item)
}
