/*
 * Only clears the shared delete flag; unlike the confirm action, no delete callback runs.
 */
package com.velvoza.sonidostickers.ui

import androidx.compose.runtime.MutableState

internal class LocalPackCardDismissDelete(private val showDeleteState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showDeleteState.value = false
    }
}
