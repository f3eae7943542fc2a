/*
 * Clears the shared delete flag first, then calls onDelete, doing both on every confirmation.
 */
package com.velvoza.sonidostickers.ui

import androidx.compose.runtime.MutableState

internal class LocalPackCardConfirmDelete(
    private val onDelete: () -> Unit,
    private val showDeleteState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showDeleteState.value = false
        onDelete()
    }
}
