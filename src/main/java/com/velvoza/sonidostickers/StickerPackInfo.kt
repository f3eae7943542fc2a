package com.velvoza.sonidostickers

/**
 * Metadata de un sticker pack.
 */
data class StickerPackInfo(
    val identifier: String,
    val name: String,
    val publisher: String,
    val trayImageFile: String,
    val stickerCount: Int,
    val isLocal: Boolean = false,
    val category: String = "Sin categoría",
    val animated: Boolean = false
)
