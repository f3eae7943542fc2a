/*
 * Decodes video from a local file by converting it to a file Uri.
 */
package com.velvoza.sonidostickers.sound

import android.net.Uri

import java.io.File

internal fun fileStickerSource(controller: SoundStickerController, file: File) =
    StickerMedia.decodeVideo(controller.context, Uri.fromFile(file))
