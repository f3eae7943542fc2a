package com.velvoza.sonidostickers.sound

/**
 * clean is forwarded as given, with no trimming or validation here.
 */
internal fun decodeUrlAudio(controller: SoundStickerController, clean: String, name: String) =
    StickerMedia.decodeAudioFromUrl(controller.context, clean, name)
