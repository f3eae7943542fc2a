/*
 * Decodes a sticker from a URL string using the controller's context.
 */
package com.velvoza.sonidostickers.sound

internal fun urlStickerSource(controller: SoundStickerController, url: String) =
    StickerMedia.decodeStickerFromUrl(controller.context, url)
