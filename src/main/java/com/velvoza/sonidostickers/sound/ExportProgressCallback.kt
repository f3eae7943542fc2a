/*
 * Builds a callback that writes each reported progress value into controller.progress.
 */
package com.velvoza.sonidostickers.sound

internal fun exportProgressCallback(controller: SoundStickerController): (Float) -> Unit =
    { progress -> controller.progress = progress }
