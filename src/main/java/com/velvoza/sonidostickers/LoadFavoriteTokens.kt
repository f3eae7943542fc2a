/*
 * Returns the favorite tokens that FavoritesStore holds for the given Context.
 */
package com.velvoza.sonidostickers

import android.content.Context
import com.velvoza.sonidostickers.favorites.FavoritesStore

internal fun loadFavoriteTokens(context: Context): Set<String> = FavoritesStore.tokens(context)
