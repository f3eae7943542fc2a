/*
 * Saves a folder's new name and author through SoundStickerStore on the IO dispatcher, then
 * reloads every gallery state list from storage.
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

internal suspend fun updateFolderJob(
    context: Context,
    currentFolder: SoundFolder,
    name: String,
    author: String,
    foldersState: MutableState<List<SoundFolder>>,
    stickersState: MutableState<List<SoundStickerItem>>,
    localPacksState: MutableState<List<LocalPackStore.LocalPack>>,
    audiosState: MutableState<List<AudioLibraryItem>>,
) {
    // Only the folder's id is taken from currentFolder, and its other fields are not read.
    withContext(Dispatchers.IO) { SoundStickerStore.updateFolder(context, currentFolder.id, name, author) }
    // Waits for the write above, so the reload sees the updated folder.
    reload(context, foldersState, stickersState, localPacksState, audiosState)
}
