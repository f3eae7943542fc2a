package com.velvoza.sonidostickers.ui

import androidx.compose.ui.geometry.Offset

/**
 * Offset callback of the sticker preview overlay that ignores the offset.
 */
internal object StickerPreviewOverlayOffsetHandler : ((Offset) -> Unit) {
    /**
     * Every offset is discarded, so the overlay never moves in response.
     */
    override fun invoke(delta: Offset) {
    }
}
