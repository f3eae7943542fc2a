/*
 * Writes each edited name value into the shared Compose state as typed, untrimmed.
 */
package com.velvoza.sonidostickers.ui

import androidx.compose.runtime.MutableState

internal class FolderFormDialogNameChange(private val nameState: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        nameState.value = value
    }
}
