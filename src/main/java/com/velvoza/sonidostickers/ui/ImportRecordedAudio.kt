package com.velvoza.sonidostickers.ui

import android.content.Context
import com.velvoza.sonidostickers.sound.AudioLibrary
import com.velvoza.sonidostickers.sound.AudioLibraryItem
import java.io.File

// Adds a finished voice recording to the audio library.
internal suspend fun importRecordedAudio(context: Context, file: File): AudioLibraryItem =
    AudioLibrary.importFromFile(context, file, "Grabación", AudioLibrary.SOURCE_VOICE)
