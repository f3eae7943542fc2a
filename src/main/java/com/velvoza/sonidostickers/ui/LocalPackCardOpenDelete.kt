/*
 * Sets the delete flag to true; the dismiss and confirm classes write false to such a flag.
 */
package com.velvoza.sonidostickers.ui

import androidx.compose.runtime.MutableState

internal class LocalPackCardOpenDelete(
    private val showDeleteState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showDeleteState.value = true
    }
}
