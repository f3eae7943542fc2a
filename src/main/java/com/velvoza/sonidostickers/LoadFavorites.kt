/*
 * Returns the favorite audio stickers that FavoritesStore lists for the given Context.
 */
package com.velvoza.sonidostickers

import android.content.Context
import com.velvoza.sonidostickers.favorites.FavoritesStore
import com.velvoza.sonidostickers.net.AudioSticker

internal fun loadFavorites(context: Context): List<AudioSticker> = FavoritesStore.list(context)
