/*
 * Hands the current name and author to onSave in that order, each trimmed, so a typed " Mix "
 * arrives as "Mix".
 */
package com.velvoza.sonidostickers.ui

import androidx.compose.runtime.MutableState

internal class FolderFormDialogSaveAction(
    private val onSave: (String, String) -> Unit,
    private val nameState: MutableState<String>,
    private val authorState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        onSave(
            nameState.value.trim(),
            authorState.value.trim(),
        )
    }
}
