/*
 * Compose disposal handle that forwards dispose to the wrapped DirectStickerExporter when its
 * DisposableEffect leaves composition.
 */
package com.velvoza.sonidostickers

import androidx.compose.runtime.DisposableEffectResult
import com.velvoza.sonidostickers.sound.DirectStickerExporter

internal class ExporterDisposable(
    private val exporter: DirectStickerExporter,
) : DisposableEffectResult {
    override fun dispose() = exporter.dispose()
}
