/*
 * Imports audio at a Uri into the library via AudioLibrary.importFromUri, always passing null as
 * its third argument.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context
import android.net.Uri
import com.velvoza.sonidostickers.sound.AudioLibrary
import com.velvoza.sonidostickers.sound.AudioLibraryItem

internal suspend fun importAudioFromUri(context: Context, uri: Uri): AudioLibraryItem =
    AudioLibrary.importFromUri(context, uri, null)
