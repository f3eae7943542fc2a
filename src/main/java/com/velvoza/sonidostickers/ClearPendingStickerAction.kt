/*
 * Clears a pending sticker selection by setting all five pending sticker and sound values to null;
 * unlike the picked actions, it leaves the current tab where it is.
 */
package com.velvoza.sonidostickers

import androidx.compose.runtime.MutableState

internal class ClearPendingStickerAction(
    private val pendingStickerUrl: MutableState<String?>,
    private val pendingSoundFile: MutableState<String?>,
    private val pendingSoundUrl: MutableState<String?>,
    private val pendingSoundLibraryPath: MutableState<String?>,
    private val pendingSoundLibraryName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingStickerUrl.value = null
        pendingSoundFile.value = null
        pendingSoundUrl.value = null
        pendingSoundLibraryPath.value = null
        pendingSoundLibraryName.value = null
    }
}
