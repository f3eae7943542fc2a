/*
 * Click action bound to one sticker. It passes the sticker to exploreScreenToggleFavorite,
 * together with the context and the shared states for favorites, category, sticker list and total.
 */
package com.velvoza.sonidostickers

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvoza.sonidostickers.net.AudioSticker

internal class ExploreToggleFavorite(

    private val sticker: AudioSticker,

    private val context: Context,

    private val favoriteTokens: MutableState<Set<String>>,

    private val selectedCategory: MutableState<String?>,

    private val stickers: MutableState<List<AudioSticker>>,

    private val total: MutableIntState,

) : Function0<Unit> {

    override fun invoke() {

        exploreScreenToggleFavorite(context, favoriteTokens, selectedCategory, stickers, total, sticker)

    }

}
