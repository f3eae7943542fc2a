/*
 * Gives each audio item the full row span, maxLineSpan; with three columns an item fills all three
 * cells, so audio items show one per row.
 */
package com.velvoza.sonidostickers.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.velvoza.sonidostickers.sound.AudioLibraryItem

internal object RootContentAudioSpan : Function2<LazyGridItemSpanScope, AudioLibraryItem, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, audio: AudioLibraryItem): GridItemSpan = GridItemSpan(scope.maxLineSpan)
}
