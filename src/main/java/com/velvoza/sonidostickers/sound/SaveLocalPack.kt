/*
 * Saves a built pack through LocalPackStore.savePack, adding the controller's context and category
 * to the identifier, name, publisher and entries the caller supplies.
 */
package com.velvoza.sonidostickers.sound

/** Guarda el pack en el almacén local. */
internal fun SoundStickerController.saveLocalPack(
    identifier: String,
    cleanName: String,
    publisher: String,
    built: com.velvoza.sonidostickers.sticker.StickerPackBuilder.BuiltPack,
    entries: List<com.velvoza.sonidostickers.sticker.LocalPackStore.StickerEntry>,
): com.velvoza.sonidostickers.sticker.LocalPackStore.LocalPack {
    // The tray image and animated flag are read from the built pack, and the literal "propio" is
    // passed unchanged on every save.
    return com.velvoza.sonidostickers.sticker.LocalPackStore.savePack(
        context, identifier, cleanName, publisher, category,
        "propio", built.trayWebp, entries, built.animated
    )
}
