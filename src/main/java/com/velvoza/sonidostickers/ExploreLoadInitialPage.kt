package com.velvoza.sonidostickers

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvoza.sonidostickers.net.AudioSticker
import kotlinx.coroutines.CoroutineScope

/**
 * Suspending callback that starts the first page load using the screen's shared state holders.
 */
internal class ExploreLoadInitialPage(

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

) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(launchScope: CoroutineScope) {

        // The trailing true marks this as the initial load. The scope passed in as launchScope is
        // ignored and the captured scope is used instead.
        exploreScreenLoadPage(scope, loading, requestGen, selectedCategory, error, cursor, stickers, total, hasMore, cacheEnabled, context, cacheTick, true)

    }

}
