/*
 * Calls onEdit with the sticker file's absolute path rather than with the item itself.
 */
package com.velvoza.sonidostickers.ui

import com.velvoza.sonidostickers.sound.SoundStickerItem

internal class RootContentEditSticker(private val onEdit: (String) -> Unit, private val item: SoundStickerItem) : Function0<Unit> {
    override fun invoke() {
        onEdit(item.file.absolutePath)
    }
}
