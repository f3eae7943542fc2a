/*
 * Binds one audio item to onUseAudio, so a no-argument handler passes that item onward when
 * invoked.
 */
package com.velvoza.sonidostickers.ui

import com.velvoza.sonidostickers.sound.AudioLibraryItem

internal class RootContentUseAudio(
    private val onUseAudio: (AudioLibraryItem) -> Unit,
    private val audio: AudioLibraryItem,
) : Function0<Unit> {
    override fun invoke() {
        onUseAudio(audio)
    }
}
