/*
 * Deletes one sound sticker on the IO dispatcher, reloads all library state, and then clears the
 * selected item.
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

internal suspend fun deleteStickerThenReload(
    context: Context,
    item: SoundStickerItem,
    foldersState: MutableState<List<SoundFolder>>,
    stickersState: MutableState<List<SoundStickerItem>>,
    localPacksState: MutableState<List<LocalPackStore.LocalPack>>,
    audiosState: MutableState<List<AudioLibraryItem>>,
    selectedItemState: MutableState<SoundStickerItem?>,
) {
    // withContext suspends until the deletion returns, so reload never reads the store before the
    // item is gone. If the deletion throws, the selection stays as it was.
    withContext(Dispatchers.IO) {
        SoundStickerStore.delete(context, item)
    }
    reload(context, foldersState, stickersState, localPacksState, audiosState)
    // The selection is cleared last, so selectedItemState no longer points at the deleted item.
    setSelectedItem(selectedItemState, null)
}
