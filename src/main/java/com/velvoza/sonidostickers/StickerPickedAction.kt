/*
 * Starts the create flow from a chosen sticker: it stores the sticker's webp URL and optional
 * sound URL as pending, then moves to tab 1.
 */
package com.velvoza.sonidostickers

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class StickerPickedAction(
    private val pendingStickerUrl: MutableState<String?>,
    private val pendingSoundFile: MutableState<String?>,
    private val pendingSoundUrl: MutableState<String?>,
    private val pendingSoundLibraryPath: MutableState<String?>,
    private val pendingSoundLibraryName: MutableState<String?>,
    private val currentTab: MutableIntState,
) : (String, String?) -> Unit {
    override fun invoke(
        webpUrl: String,
        soundUrl: String?,
    ) {
        pendingStickerUrl.value = webpUrl
        // The file and library sound fields are cleared so that an earlier picked sound cannot
        // pair with this sticker; a null soundUrl also clears any previous pending URL.
        pendingSoundFile.value = null
        pendingSoundUrl.value = soundUrl
        pendingSoundLibraryPath.value = null
        pendingSoundLibraryName.value = null
        currentTab.intValue = 1
    }
}
