/*
 * Decodes audio from a Uri with the controller's context and given name.
 */
package com.velvoza.sonidostickers.sound

import android.net.Uri

internal fun decodePickedAudio(controller: SoundStickerController, uri: Uri, name: String) =
    StickerMedia.decodeAudio(controller.context, uri, name)
