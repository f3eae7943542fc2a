/*
 * Flow collector that turns every emitted value into one exploreScreenLoadPage call with reset set
 * to false. It holds the screen's state holders, including the loading flag, request generation,
 * cursor, sticker list and cache counters. It passes those same references through, so that
 * function reads and writes the caller's state directly.
 */
package com.velvoza.sonidostickers

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvoza.sonidostickers.net.AudioSticker
import kotlinx.coroutines.CoroutineScope

internal class PageLoader(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val requestGen: MutableIntState,
    private val selectedCategory: MutableState<String?>,
    private val error: MutableState<String?>,
    private val cursor: MutableState<String?>,
    private val stickers: MutableState<List<AudioSticker>>,
    private val total: MutableIntState,
    private val hasMore: MutableState<Boolean>,
    private val cacheEnabled: MutableState<Boolean>,
    private val context: Context,
    private val cacheTick: MutableIntState,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    /**
     * The Boolean is ignored, so every emission, true or false, starts a load; TrueOnlyFlow is one
     * way to drop false values first.
     */
    override suspend fun emit(value: Boolean) {
        exploreScreenLoadPage(
            scope = scope,
            loading = loading,
            requestGen = requestGen,
            selectedCategory = selectedCategory,
            error = error,
            cursor = cursor,
            stickers = stickers,
            total = total,
            hasMore = hasMore,
            cacheEnabled = cacheEnabled,
            context = context,
            cacheTick = cacheTick,
            reset = false,
        )
    }
}
