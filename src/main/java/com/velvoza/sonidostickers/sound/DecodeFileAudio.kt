/*
 * Decodes audio from a local file, passing file.name as the name argument.
 */
package com.velvoza.sonidostickers.sound

import java.io.File

internal fun decodeFileAudio(controller: SoundStickerController, file: File) =
    StickerMedia.decodeAudioFromFile(controller.context, file, file.name)
