/*
 * Lists the four background choices that StickerBackgroundRemover.apply maps to transformations.
 */
package com.velvoza.sonidostickers.sticker

enum class StickerBackgroundMode {
    ORIGINAL,
    TRANSPARENT,
    WHITE,
    BLACK
}
