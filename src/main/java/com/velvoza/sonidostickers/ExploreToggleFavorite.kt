package com.velvoza.sonidostickers

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvoza.sonidostickers.net.AudioSticker

internal class ExploreToggleFavorite(

    private val sticker: AudioSticker,

    private val context: Context,

    private val favoriteTokensDelegate: MutableState<Set<String>>,

    private val selectedCategoryDelegate: MutableState<String?>,

    private val stickersDelegate: MutableState<List<AudioSticker>>,

    private val totalDelegate: MutableIntState,

) : Function0<Unit> {

    override fun invoke() {

        // The category, sticker list and total are passed along with the favorite tokens. Sticker
        // goes last here, unlike in the constructor.
        exploreScreenToggleFavorite(context, favoriteTokensDelegate, selectedCategoryDelegate, stickersDelegate, totalDelegate, sticker)

    }

}
