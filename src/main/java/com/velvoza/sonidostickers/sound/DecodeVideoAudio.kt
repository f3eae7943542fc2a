package com.velvoza.sonidostickers.sound

import android.net.Uri

/** Decodes the video's audio. */
internal fun SoundStickerController.decodeVideoAudio(uri: Uri): DecodedAudio =
    StickerMedia.decodeAudio(context, uri, "Audio del video")
