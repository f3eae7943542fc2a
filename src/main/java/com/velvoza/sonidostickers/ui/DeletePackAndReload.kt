/*
 * Removes a local sticker pack by its identifier and reloads the sticker assets, both on the IO
 * dispatcher, then refreshes the Compose state lists and reports success through statusMessage.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velvoza.sonidostickers.sound.AudioLibraryItem
import com.velvoza.sonidostickers.sound.SoundFolder
import com.velvoza.sonidostickers.sound.SoundStickerItem
import com.velvoza.sonidostickers.sticker.LocalPackStore
import com.velvoza.sonidostickers.sticker.StickerAssetsLoader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deletePackAndReload(
    context: Context,
    pack: LocalPackStore.LocalPack,
    folders: MutableState<List<SoundFolder>>,
    stickers: MutableState<List<SoundStickerItem>>,
    localPacks: MutableState<List<LocalPackStore.LocalPack>>,
    audios: MutableState<List<AudioLibraryItem>>,
    statusMessage: MutableState<String?>,
) {
    withContext(Dispatchers.IO) {
        LocalPackStore.delete(context, pack.identifier)
        // Runs in the same IO block right after the delete, so assets are reloaded once the pack
        // is gone and before the UI lists are rebuilt.
        StickerAssetsLoader.loadAll(context)
    }
    reload(context, folders, stickers, localPacks, audios)
    statusMessage.value = "Pack eliminado"
}
