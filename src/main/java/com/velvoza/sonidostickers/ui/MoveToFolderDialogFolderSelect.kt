/*
 * Reports the chosen folder by passing its id to onSelect; the root option passes null instead.
 */
package com.velvoza.sonidostickers.ui

import com.velvoza.sonidostickers.sound.SoundFolder

internal class MoveToFolderDialogFolderSelect(private val onSelect: (String?) -> Unit, private val folder: SoundFolder) : Function0<Unit> {
    override fun invoke() {
        onSelect(folder.id)
    }
}
