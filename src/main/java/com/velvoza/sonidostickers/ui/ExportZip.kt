/*
 * Builds a zip export for a sound folder and its sticker items by forwarding both to
 * SoundPackExporter.exportZip.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context
import com.velvoza.sonidostickers.sound.SoundFolder
import com.velvoza.sonidostickers.sound.SoundPackExporter
import com.velvoza.sonidostickers.sound.SoundStickerItem

/**
 * The items list is passed on as given, with no filtering or reordering here.
 */
internal suspend fun exportZip(
    context: Context,
    folder: SoundFolder,
    items: List<SoundStickerItem>,
): SoundPackExporter.Result = SoundPackExporter.exportZip(context, folder, items)
