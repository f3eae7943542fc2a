/*
 * Exports one sticker by passing the exporter its webp URL and a sound URL derived from its token,
 * along with a callback that clears the preview sticker.
 */
package com.velvoza.sonidostickers

import androidx.compose.runtime.MutableState
import com.velvoza.sonidostickers.net.AudioSticker
import com.velvoza.sonidostickers.net.AudioStickersClient
import com.velvoza.sonidostickers.sound.DirectStickerExporter

internal class ExportStickerAction(
    private val exporter: DirectStickerExporter,
    private val sticker: AudioSticker,
    private val previewSticker: MutableState<AudioSticker?>,
) : () -> Unit {
    override fun invoke() {
        exporter.exportAndSend(sticker.webpUrl, AudioStickersClient.soundUrl(sticker.token), "StickerPRO") {
            previewSticker.value = null
        }
    }
}
