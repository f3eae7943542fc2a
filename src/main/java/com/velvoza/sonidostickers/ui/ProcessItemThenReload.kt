/*
 * Runs processItemInBackground for one sticker on the IO dispatcher, then reloads the folders,
 * stickers, local packs and audios into their Compose states.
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

internal suspend fun processItemThenReload(
    context: Context,
    item: SoundStickerItem,
    foldersState: MutableState<List<SoundFolder>>,
    stickersState: MutableState<List<SoundStickerItem>>,
    localPacksState: MutableState<List<LocalPackStore.LocalPack>>,
    audiosState: MutableState<List<AudioLibraryItem>>,
) {
    // The reload waits for this block to return, so it sees whatever the processing stored. An
    // exception here skips the reload.
    withContext(Dispatchers.IO) {
        processItemInBackground(context, item)
    }
    reload(context, foldersState, stickersState, localPacksState, audiosState)
}
