package com.velvoza.sonidostickers.sound

import android.net.Uri

/** Decodifica el video como fuente de sticker. */
internal fun SoundStickerController.decodeVideoSource(uri: Uri): StickerSource = StickerMedia.decodeVideo(context, uri)
