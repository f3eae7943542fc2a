/*
 * Forwards the deletion of one sound sticker to SoundStickerStore without switching dispatcher or
 * reloading any state.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context

import com.velvoza.sonidostickers.sound.SoundStickerItem
import com.velvoza.sonidostickers.sound.SoundStickerStore

internal suspend fun deleteSoundSticker(context: Context, item: SoundStickerItem) {
    SoundStickerStore.delete(context, item)
}
