/*
 * Saves the output file under a name, recording the controller's current selectionMs and folderId.
 */
package com.velvoza.sonidostickers.sound

import java.io.File

internal fun saveStoredSound(controller: SoundStickerController, output: File, name: String) =
    SoundStickerStore.save(
        controller.context,
        output,
        name,
        controller.selectionMs,
        controller.folderId,
    )
