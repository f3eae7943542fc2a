package com.velvoza.sonidostickers

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState

// True once the last visible item is within 6 of the end and another page can be requested.
internal class LoadMoreCondition(
    private val gridState: LazyGridState,
    private val hasMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val layout = gridState.layoutInfo
        // -1 stands for no visible item.
        val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: -1
        // With 40 items, this fires once index 34 or later is visible and no load is running.
        return hasMore.value && !loading.value && layout.totalItemsCount > 0 && lastVisible >= layout.totalItemsCount - 6
    }
}
