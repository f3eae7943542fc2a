/*
 * Supplies a span lambda that makes a grid item fill the whole row, using the scope's maxLineSpan.
 */
package com.velvoza.sonidostickers

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal object ExploreFullRowSpan : Function1<LazyGridItemSpanScope, GridItemSpan> {

    override fun invoke(span: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(span.maxLineSpan)

}
