/*
 * Records a sound picked from the library as a pending path and name pair, then switches to tab 1.
 * Other pending values, including any pending sound file, are left as they were.
 */
package com.velvoza.sonidostickers

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SoundLibraryPickedAction(
    private val pendingSoundLibraryPath: MutableState<String?>,
    private val pendingSoundLibraryName: MutableState<String?>,
    private val currentTab: MutableIntState,
) : (String, String) -> Unit {
    override fun invoke(
        path: String,
        name: String,
    ) {
        pendingSoundLibraryPath.value = path
        pendingSoundLibraryName.value = name
        currentTab.intValue = 1
    }
}
