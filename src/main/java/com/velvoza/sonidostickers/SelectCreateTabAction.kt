package com.velvoza.sonidostickers

import androidx.compose.runtime.MutableIntState

internal class SelectCreateTabAction(
    private val currentTab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Sets tab index 1, the Crear tab (tab 0 is Explorar).
        currentTab.intValue = 1
    }
}
