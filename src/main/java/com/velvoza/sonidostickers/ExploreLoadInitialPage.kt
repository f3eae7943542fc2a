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

    private val loadingDelegate: MutableState<Boolean>,

    private val requestGenDelegate: MutableIntState,

    private val selectedCategoryDelegate: MutableState<String?>,

    private val errorDelegate: MutableState<String?>,

    private val cursorDelegate: MutableState<String?>,

    private val stickersDelegate: MutableState<List<AudioSticker>>,

    private val totalDelegate: MutableIntState,

    private val hasMoreDelegate: MutableState<Boolean>,

    private val cacheEnabledDelegate: MutableState<Boolean>,

    private val context: Context,

    private val cacheTickDelegate: MutableIntState,

) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {

        // The trailing true marks this as the initial load. The scope passed in as p1 is ignored
        // and the captured scope is used instead.
        exploreScreenLoadPage(scope, loadingDelegate, requestGenDelegate, selectedCategoryDelegate, errorDelegate, cursorDelegate, stickersDelegate, totalDelegate, hasMoreDelegate, cacheEnabledDelegate, context, cacheTickDelegate, true)

    }

}
