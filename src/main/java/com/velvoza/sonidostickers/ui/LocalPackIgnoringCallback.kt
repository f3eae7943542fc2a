/*
 * A shared no-op pack callback for places that require a handler but need no action.
 */
package com.velvoza.sonidostickers.ui

import com.velvoza.sonidostickers.sticker.LocalPackStore

internal object LocalPackIgnoringCallback : (LocalPackStore.LocalPack) -> Unit {
    override fun invoke(pack: LocalPackStore.LocalPack) {
        // Intentionally ignores the pack.
    }
}
