/*
 * Exports a stored local pack through SoundPackExporter.exportLocalPack and hands its Result back
 * to the caller unchanged.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context
import com.velvoza.sonidostickers.sound.SoundPackExporter
import com.velvoza.sonidostickers.sticker.LocalPackStore

internal suspend fun exportLocalPack(
    context: Context,
    pack: LocalPackStore.LocalPack,
): SoundPackExporter.Result = SoundPackExporter.exportLocalPack(context, pack)
