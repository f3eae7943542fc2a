package com.velvoza.sonidostickers.sound

/** Decodifica la grabación de voz. */
internal fun SoundStickerController.decodeVoiceRecording(file: java.io.File): DecodedAudio =
    StickerMedia.decodeAudioFromFile(context, file, "Mi voz")
