/*
 * Uses each sticker's id as its lazy grid key, and Compose needs these keys to be unique.
 */
package com.velvoza.sonidostickers.ui

import com.velvoza.sonidostickers.sound.SoundStickerItem

internal object RootContentStickerKey : Function1<SoundStickerItem, Any> {
    override fun invoke(item: SoundStickerItem): Any = item.id
}
