/*
 * Binds one sticker to onDeleteSticker so a no-argument click handler can delete that specific
 * sticker.
 */
package com.velvoza.sonidostickers.ui

import com.velvoza.sonidostickers.sound.SoundStickerItem

internal class RootContentDeleteSticker(
    private val onDeleteSticker: (SoundStickerItem) -> Unit,
    private val item: SoundStickerItem,
) : Function0<Unit> {
    override fun invoke() {
        onDeleteSticker(item)
    }
}
