package com.velvoza.sonidostickers.sound

/**
 * start and end are passed on unchecked, so window bounds are not validated here.
 */
private fun readPcm(audio: DecodedAudio, start: Long, end: Long): ShortArray =
    StickerMedia.readPcmWindow(audio, start, end)
