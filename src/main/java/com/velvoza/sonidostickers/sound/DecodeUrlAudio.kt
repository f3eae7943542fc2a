package com.velvoza.sonidostickers.sound

/**
 * url is forwarded as given, with no trimming or validation here.
 */
internal fun decodeUrlAudio(controller: SoundStickerController, url: String, name: String) =
    StickerMedia.decodeAudioFromUrl(controller.context, url, name)
