/*
 * Deletes a folder through SoundStickerStore on the IO dispatcher, removing its stickers too only
 * when deleteStickers is true. It then clears the folder selection, reloads the shared state lists
 * and posts a status message for the UI.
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

internal suspend fun deleteFolderAndReload(
    context: Context,
    currentFolder: SoundFolder,
    deleteStickers: Boolean,
    currentFolderId: MutableState<String?>,
    folders: MutableState<List<SoundFolder>>,
    stickers: MutableState<List<SoundStickerItem>>,
    localPacks: MutableState<List<LocalPackStore.LocalPack>>,
    audios: MutableState<List<AudioLibraryItem>>,
    statusMessage: MutableState<String?>,
) {
    withContext(Dispatchers.IO) { SoundStickerStore.deleteFolder(context, currentFolder.id, deleteStickers) }
    // Cleared before reload so that no state still points at the removed folder id when the lists
    // refresh.
    currentFolderId.value = null
    reload(context, folders, stickers, localPacks, audios)
    statusMessage.value = "Carpeta eliminada"
}
