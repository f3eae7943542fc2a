/*
 * Marks the controller as not playing by clearing its isPlaying flag, with no other step.
 */
package com.velvoza.sonidostickers.sound

internal fun SoundStickerController.stopPlayback() {
    isPlaying = false
}
