/*
 * Saves a file to the gallery and returns its Uri, or null if saving throws.
 */
package com.velvoza.sonidostickers.sound

import android.net.Uri

import java.io.File

internal fun saveToGalleryOrNull(controller: SoundStickerController, file: File, name: String): Uri? =
    runCatching { SoundStickerStore.saveToGallery(controller.context, file, name) }.getOrNull()
