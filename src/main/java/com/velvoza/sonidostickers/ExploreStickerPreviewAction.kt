/*
 * Click action that opens the preview for one sticker. It clears the exporter's error first, then
 * stores the sticker in the shared preview state.
 */
package com.velvoza.sonidostickers

import androidx.compose.runtime.MutableState
import com.velvoza.sonidostickers.net.AudioSticker
import com.velvoza.sonidostickers.sound.DirectStickerExporter

internal class ExploreStickerPreviewAction(

    private val exporter: DirectStickerExporter,

    private val sticker: AudioSticker,

    private val previewSticker: MutableState<AudioSticker?>,

) : Function0<Unit> {

    override fun invoke() {

        exporter.clearError()

        previewSticker.value = sticker

    }

}
