/*
 * Moves a sound sticker to another target on the IO dispatcher, then refreshes all four Compose
 * state lists so the UI shows where it went.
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

internal suspend fun moveStickerJob(
    context: Context,
    item: SoundStickerItem,
    targetId: String?,
    foldersState: MutableState<List<SoundFolder>>,
    stickersState: MutableState<List<SoundStickerItem>>,
    localPacksState: MutableState<List<LocalPackStore.LocalPack>>,
    audiosState: MutableState<List<AudioLibraryItem>>,
) {
    // The store write runs off the main thread, and a null targetId is passed to
    // SoundStickerStore.move unchanged.
    withContext(Dispatchers.IO) { SoundStickerStore.move(context, item, targetId) }
    // Runs only once the move has returned, so the reload reads the moved sticker.
    reload(context, foldersState, stickersState, localPacksState, audiosState)
}
