package com.velvoza.sonidostickers

import androidx.compose.runtime.MutableIntState

internal class SelectFirstTabAction(
    private val currentTab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Sets tab index 1; the index is zero-based, since the initial tab is 0.
        currentTab.intValue = 1
    }
}
