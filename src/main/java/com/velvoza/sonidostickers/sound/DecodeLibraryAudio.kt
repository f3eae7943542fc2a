/*
 * Decodes audio from a file under a caller-given name rather than file.name.
 */
package com.velvoza.sonidostickers.sound

import java.io.File

internal fun decodeLibraryAudio(controller: SoundStickerController, file: File, name: String) =
    StickerMedia.decodeAudioFromFile(controller.context, file, name)
