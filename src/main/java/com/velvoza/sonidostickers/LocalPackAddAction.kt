/*
 * Turns a locally stored pack into a StickerPackInfo and passes it to the add callback.
 * Identifier, name, publisher, tray image, sticker count, category and the animated flag are
 * copied unchanged, and the pack is marked local.
 */
package com.velvoza.sonidostickers

import com.velvoza.sonidostickers.sticker.LocalPackStore

internal class LocalPackAddAction(
    private val onAddClick: (StickerPackInfo) -> Unit,
) : (LocalPackStore.LocalPack) -> Unit {
    override fun invoke(localPack: LocalPackStore.LocalPack) {
        onAddClick(
            StickerPackInfo(
                identifier = localPack.identifier,
                name = localPack.name,
                publisher = localPack.publisher,
                trayImageFile = localPack.trayImageFile,
                stickerCount = localPack.stickerCount,
                isLocal = true,
                category = localPack.category,
                animated = localPack.animated,
            ),
        )
    }
}
