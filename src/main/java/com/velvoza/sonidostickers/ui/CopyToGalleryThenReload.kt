/*
 * Copies one sound sticker to the device gallery on the IO dispatcher, then refreshes the four
 * shared Compose state lists through reload so the screen matches storage again.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velvoza.sonidostickers.sound.AudioLibraryItem
import com.velvoza.sonidostickers.sound.SoundFolder
import com.velvoza.sonidostickers.sound.SoundStickerItem
import com.velvoza.sonidostickers.sticker.LocalPackStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyToGalleryThenReload(
    context: Context,
    item: SoundStickerItem,
    folders: MutableState<List<SoundFolder>>,
    stickers: MutableState<List<SoundStickerItem>>,
    localPacks: MutableState<List<LocalPackStore.LocalPack>>,
    audios: MutableState<List<AudioLibraryItem>>,
) {
    // withContext suspends until the copy returns, so reload only starts once the copy has
    // finished.
    withContext(Dispatchers.IO) { copyStickerToGallery(context, item) }
    reload(context, folders, stickers, localPacks, audios)
}
