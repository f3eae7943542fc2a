/*
 * Stores each edited pack author into the shared Compose state as typed, untrimmed.
 */
package com.velvoza.sonidostickers.ui

import androidx.compose.runtime.MutableState

internal class LocalPackFormDialogAuthorChange(private val authorState: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        authorState.value = value
    }
}
