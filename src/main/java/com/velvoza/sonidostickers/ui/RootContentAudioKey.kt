/*
 * Uses each audio item's id as its lazy grid key, and Compose needs these keys to be unique.
 */
package com.velvoza.sonidostickers.ui

import com.velvoza.sonidostickers.sound.AudioLibraryItem

internal object RootContentAudioKey : Function1<AudioLibraryItem, Any> {
    override fun invoke(item: AudioLibraryItem): Any = item.id
}
