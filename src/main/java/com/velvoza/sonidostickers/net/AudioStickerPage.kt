/*
 * Bundles stickers with a nullable next string and hasMore flag.
 */
package com.velvoza.sonidostickers.net

data class AudioStickerPage(
    val next: String?,
    val hasMore: Boolean,
    val stickers: List<AudioSticker>,
)
