/*
 * Binds one audio item to onPlayAudio, letting a no-argument click handler play that item.
 */
package com.velvoza.sonidostickers.ui

import com.velvoza.sonidostickers.sound.AudioLibraryItem

internal class RootContentPlayAudio(
    private val onPlayAudio: (AudioLibraryItem) -> Unit,
    private val audio: AudioLibraryItem,
) : Function0<Unit> {
    override fun invoke() {
        onPlayAudio(audio)
    }
}
