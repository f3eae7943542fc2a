/*
 * Selects the root by calling onSelect with null rather than a folder id.
 */
package com.velvoza.sonidostickers.ui

internal class MoveToFolderDialogRootSelect(private val onSelect: (String?) -> Unit) : Function0<Unit> {
    override fun invoke() {
        onSelect(null)
    }
}
