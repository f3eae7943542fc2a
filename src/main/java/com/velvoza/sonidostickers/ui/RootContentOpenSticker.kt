/*
 * Binds one sticker to onOpenSticker so a no-argument handler opens that sticker when invoked.
 */
package com.velvoza.sonidostickers.ui

import com.velvoza.sonidostickers.sound.SoundStickerItem

internal class RootContentOpenSticker(
    private val onOpenSticker: (SoundStickerItem) -> Unit,
    private val item: SoundStickerItem,
) : Function0<Unit> {
    override fun invoke() {
        onOpenSticker(item)
    }
}
