/*
 * Decodes a sticker from a Uri using the controller's context.
 */
package com.velvoza.sonidostickers.sound

import android.net.Uri

internal fun pickedSticker(controller: SoundStickerController, uri: Uri) =
    StickerMedia.decodeSticker(controller.context, uri)
