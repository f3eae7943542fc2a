package com.velvoza.sonidostickers.sound

/** Aplica el modo de fondo del pack a cada borrador y empaqueta el resultado. */
internal fun SoundStickerController.buildStickerPack(all: List<SoundStickerController.Draft>, cleanAuthor: String): com.velvoza.sonidostickers.sticker.StickerPackBuilder.BuiltPack {
    // One prepared source per draft, in draft order; every draft uses the pack-wide
    // packBackgroundMode.
    val preparedSources = all.map {
        com.velvoza.sonidostickers.sticker.StickerBackgroundRemover.apply(it.source, packBackgroundMode)
    }
    return com.velvoza.sonidostickers.sticker.StickerPackBuilder.buildPack(
        preparedSources, cleanAuthor
    )
}
