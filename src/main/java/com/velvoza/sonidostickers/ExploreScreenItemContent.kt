/*
 * Renders one cell of the explore grid: it looks up the sticker at the given index, chooses its
 * image source, and passes both to a card along with click actions built from the shared state.
 * Playing, favorite and cache state live in the MutableStates given to the constructor, so one
 * instance can serve every cell, and each recomposition reads their current values.
 */
package com.velvoza.sonidostickers

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velvoza.sonidostickers.cache.MediaCache
import com.velvoza.sonidostickers.net.AudioSticker
import com.velvoza.sonidostickers.sound.DirectStickerExporter

internal class ExploreScreenItemContent(
    private val items: List<AudioSticker>,
    private val isDarkMode: Boolean,
    private val cacheTick: MutableIntState,
    private val cacheEnabled: MutableState<Boolean>,
    private val context: Context,
    private val activeAudioToken: MutableState<String?>,
    private val previewPlaying: MutableState<Boolean>,
    private val favoriteTokens: MutableState<Set<String>>,
    private val exporter: DirectStickerExporter,
    private val previewSticker: MutableState<AudioSticker?>,
    private val previewPlayer: MediaPlayer,
    private val previewMuted: MutableState<Boolean>,
    private val selectedCategory: MutableState<String?>,
    private val stickers: MutableState<List<AudioSticker>>,
    private val total: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // An index outside items throws, so the grid's item count must match this list.
        val sticker = items[index]
        // Reading the tick and the cache flag here makes them remember keys, so the image lookup
        // runs again whenever the tick is bumped or caching is toggled.
        val cacheToken = cacheTick.intValue
        val cacheSnapshot = cacheEnabled.value
        // Prefer the locally cached webp when caching is on, otherwise fall back to the remote URL
        val image =
            remember(sticker.token, cacheToken, cacheSnapshot) {
                if (cacheEnabled.value) {
                    MediaCache.cachedWebp(context, sticker.token) ?: sticker.webpUrl
                } else {
                    null
                } ?: sticker.webpUrl
            }
        // A card shows as playing only when its token is the active one and the preview is
        // playing, so a paused active sticker shows as not playing.
        AudioStickerCard(
            sticker = sticker,
            imageData = image,
            isDarkMode = isDarkMode,
            isPlaying = activeAudioToken.value == sticker.token && previewPlaying.value,
            isFavorite = favoriteTokens.value.contains(sticker.token),
            onExportClick = ExploreStickerPreviewAction(exporter, sticker, previewSticker),
            onPlayClick = ExploreToggleStickerAudio(sticker, activeAudioToken, previewPlaying, previewPlayer, context, cacheEnabled, previewMuted),
            onFavoriteClick = ExploreToggleFavorite(sticker, context, favoriteTokens, selectedCategory, stickers, total),
        )
    }
}
