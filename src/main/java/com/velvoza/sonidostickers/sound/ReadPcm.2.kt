package com.velvoza.sonidostickers.sound

/** Lee el tramo [start, end] del audio como PCM. */
internal fun SoundStickerController.readPcm(current: DecodedAudio, start: Long, end: Long): ShortArray =
    StickerMedia.readPcmWindow(current, start, end)
