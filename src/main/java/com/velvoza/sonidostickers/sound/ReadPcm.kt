package com.velvoza.sonidostickers.sound

/**
 * start and end are passed on unchecked, so window bounds are not validated here.
 */
private fun readPcm(audio: DecodedAudio, start: Long, end: Long): ShortArray =
    StickerMedia.readPcmWindow(audio, start, end)

/** Lee el tramo [start, end] del audio como PCM. */
internal fun SoundStickerController.readPcm(current: DecodedAudio, start: Long, end: Long): ShortArray =
    StickerMedia.readPcmWindow(current, start, end)
