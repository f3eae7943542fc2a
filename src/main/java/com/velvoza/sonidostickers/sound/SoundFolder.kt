package com.velvoza.sonidostickers.sound

/** Carpeta de "Mis sonidos"; los stickers la señalan por [id]. */
data class SoundFolder(
    val id: String,
    val name: String,
    val author: String,
    val createdAt: Long
)
