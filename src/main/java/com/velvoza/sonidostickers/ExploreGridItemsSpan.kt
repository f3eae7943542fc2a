/*
 * Turns an index-based grid span request into an item-based one. The item at the index is passed,
 * with the same scope, to the delegate.
 */
package com.velvoza.sonidostickers

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ExploreGridItemsSpan(

    private val delegate: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,

    private val items: List<Any?>,

) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =

        delegate.invoke(scope, items[index])

}
