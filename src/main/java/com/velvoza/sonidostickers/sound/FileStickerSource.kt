package com.velvoza.sonidostickers.sound

import android.net.Uri

import java.io.File

private fun fileStickerSource(controller: SoundStickerController, file: File) =
    StickerMedia.decodeStickerFromVideo(controller.context, Uri.fromFile(file))
