package com.velvoza.sonidostickers.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal object RootContentAudioHeaderSpan : Function1<LazyGridItemSpanScope, GridItemSpan> {
    /**
     * Full-row span: with three columns this item takes all three cells.
     */
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)
}
