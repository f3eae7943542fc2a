/*
 * Stores a picked sound file path as pending and switches to tab 1; the other pending sticker and
 * sound values keep whatever they held.
 */
package com.velvoza.sonidostickers

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SoundFilePickedAction(
    private val pendingSoundFile: MutableState<String?>,
    private val currentTab: MutableIntState,
) : (String) -> Unit {
    override fun invoke(path: String) {
        pendingSoundFile.value = path
        currentTab.intValue = 1
    }
}
