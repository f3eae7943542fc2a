package com.velvoza.sonidostickers.sound

/** Indexa los assets locales de stickers; los fallos quedan en el [Result]. */
internal fun SoundStickerController.loadStickerAssets(): Result<Unit> = runCatching { com.velvoza.sonidostickers.sticker.StickerAssetsLoader.loadAll(context) }
