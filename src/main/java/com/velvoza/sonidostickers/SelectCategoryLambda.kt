/*
 * Toggles the favorites filter: clears the category to null if favorites were shown when built,
 * else selects FAVORITES.
 */
package com.velvoza.sonidostickers

import androidx.compose.runtime.MutableState

internal class SelectCategoryLambda(
    private val viewingFavorites: Boolean,
    private val selectedCategory: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = if (viewingFavorites) null else FAVORITES
    }
}
