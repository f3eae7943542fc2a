/*
 * Supplies a fresh nullable category state whose initial value is null.
 */
package com.velvoza.sonidostickers

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedCategoryInitializer : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
        return mutableStateOf<String?>(null)
    }
}
