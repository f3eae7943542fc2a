/*
 * Immutable record describing one sound sticker file; folderId defaults to null when no folder is
 * given.
 */
package com.velvoza.sonidostickers.sound

import java.io.File

data class SoundStickerItem(
    val id: String,
    val displayName: String,
    val file: File,
    val createdAt: Long,
    val durationMs: Long,
    val folderId: String? = null
)
