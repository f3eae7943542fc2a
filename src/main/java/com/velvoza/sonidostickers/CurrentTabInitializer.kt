/*
 * Supplies a fresh tab-index state that starts at 0, the first tab.
 */
package com.velvoza.sonidostickers

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object CurrentTabInitializer : () -> MutableIntState {
    override fun invoke(): MutableIntState {
        return mutableIntStateOf(0)
    }
}
