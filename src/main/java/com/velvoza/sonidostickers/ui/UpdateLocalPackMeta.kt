/*
 * Stores a new name and author for a local pack while keeping its identifier and category, then
 * reloads every sticker asset.
 */
package com.velvoza.sonidostickers.ui

import android.content.Context
import com.velvoza.sonidostickers.sticker.LocalPackStore
import com.velvoza.sonidostickers.sticker.StickerAssetsLoader

internal suspend fun updateLocalPackMeta(
    context: Context,
    pack: LocalPackStore.LocalPack,
    name: String,
    author: String,
) {
    LocalPackStore.updateMeta(
        context,
        pack.identifier,
        name,
        author,
        pack.category,
    )
    // loadAll runs after updateMeta, so the reloaded assets include the new metadata.
    StickerAssetsLoader.loadAll(context)
}
