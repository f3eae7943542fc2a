/*
 * Creates a new sound folder on the IO dispatcher, reloads the folder, sticker, local pack and
 * audio lists into their Compose states, and then makes the new folder current. Each step runs
 * only after the one before it has finished.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvoza.sonidostickers.sound.AudioLibraryItem
import com.velvoza.sonidostickers.sound.SoundFolder
import com.velvoza.sonidostickers.sound.SoundStickerItem
import com.velvoza.sonidostickers.sound.SoundStickerStore
import com.velvoza.sonidostickers.sticker.LocalPackStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createFolderAndSelect(
    context: Context,
    name: String,
    author: String,
    foldersState: MutableState<List<SoundFolder>>,
    stickersState: MutableState<List<SoundStickerItem>>,
    localPacksState: MutableState<List<LocalPackStore.LocalPack>>,
    audiosState: MutableState<List<AudioLibraryItem>>,
    currentFolderIdState: MutableState<String?>,
) {
    // The folder returned by createFolder supplies the id selected below. If it throws, neither
    // the reload nor the selection runs.
    val created = withContext(Dispatchers.IO) {
        SoundStickerStore.createFolder(context, name, author)
    }
    reload(context, foldersState, stickersState, localPacksState, audiosState)
    // Setting the id after reload means the current folder changes only once the refreshed lists
    // are in place.
    setCurrentFolderId(currentFolderIdState, created.id)
}
