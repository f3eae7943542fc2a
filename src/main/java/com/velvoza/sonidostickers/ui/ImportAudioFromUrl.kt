/*
 * Imports audio from a URL string via AudioLibrary.importFromUrl, always passing null as its third
 * argument.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context
import com.velvoza.sonidostickers.sound.AudioLibrary
import com.velvoza.sonidostickers.sound.AudioLibraryItem

internal suspend fun importAudioFromUrl(context: Context, url: String): AudioLibraryItem =
    AudioLibrary.importFromUrl(context, url, null)
