/*
 * Reloads the audio library by returning whatever list AudioLibrary.list produces for the context.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context
import com.velvoza.sonidostickers.sound.AudioLibrary
import com.velvoza.sonidostickers.sound.AudioLibraryItem

internal suspend fun refreshAudios(context: Context): List<AudioLibraryItem> =
    AudioLibrary.list(context)
