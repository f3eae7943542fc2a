/*
 * A () -> Unit singleton whose invoke does nothing when called.
 */
package com.velvoza.sonidostickers.ui

internal object SoundStickerPlayerOverlayNoOp : () -> Unit {
    override fun invoke() = Unit
}
