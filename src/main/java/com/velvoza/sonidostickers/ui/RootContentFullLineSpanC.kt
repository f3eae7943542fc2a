package com.velvoza.sonidostickers.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal object RootContentFullLineSpanC : Function1<LazyGridItemSpanScope, GridItemSpan> {
    /**
     * Full-row span: with four columns this item takes all four cells.
     */
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)
}
