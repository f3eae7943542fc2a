/*
 * Renames an audio item through AudioLibrary.rename and returns the item that rename yields, not
 * the one passed in.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context
import com.velvoza.sonidostickers.sound.AudioLibrary
import com.velvoza.sonidostickers.sound.AudioLibraryItem

internal suspend fun renameAudioItem(context: Context, item: AudioLibraryItem, newName: String): AudioLibraryItem =
    AudioLibrary.rename(context, item, newName)
