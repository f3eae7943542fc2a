/*
 * Describes one audio sticker; caption, category and creator may be null.
 */
package com.velvoza.sonidostickers.net

data class AudioSticker(
    val token: String,
    val caption: String?,
    val category: String?,
    val creator: String?,
    val hasAudio: Boolean,
    val webpUrl: String,
    val thumbnailUrl: String,
)
