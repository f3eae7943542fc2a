/*
 * Rewrites a local sticker pack's name and author off the main thread, reloads the four gallery
 * lists, then posts a status message for the UI.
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

internal suspend fun updatePackJob(
    context: Context,
    pack: LocalPackStore.LocalPack,
    name: String,
    author: String,
    foldersState: MutableState<List<SoundFolder>>,
    stickersState: MutableState<List<SoundStickerItem>>,
    localPacksState: MutableState<List<LocalPackStore.LocalPack>>,
    audiosState: MutableState<List<AudioLibraryItem>>,
    statusMessageState: MutableState<String?>,
) {
    // The metadata write runs on the IO dispatcher, and the caller suspends until it returns.
    withContext(Dispatchers.IO) {
        updateLocalPackMeta(context, pack, name, author)
    }
    // If updateLocalPackMeta throws, reload and the status message are both skipped.
    reload(context, foldersState, stickersState, localPacksState, audiosState)
    // Set last, after the reload, so the message appears together with the refreshed pack list.
    statusMessageState.value = "Pack actualizado"
}
