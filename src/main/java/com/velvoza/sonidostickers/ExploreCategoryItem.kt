/*
 * Draws one category pill for a lazy list row at the given index. The pill is selected when the
 * shared selection equals the category's slug, and its trailing lambda makes that slug the
 * selection.
 */
package com.velvoza.sonidostickers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvoza.sonidostickers.net.AudioCategory
import com.velvoza.sonidostickers.ui.PillChip

internal class ExploreCategoryItem(

    private val items: List<Any?>,

    private val isDarkMode: Boolean,

    private val selectedCategory: MutableState<String?>,

) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {

        // An item that is not an AudioCategory throws ClassCastException.
        val category = items[index] as AudioCategory
val selected = selectedCategory.value == category.slug
PillChip(
                    prettyCategory(category.slug),
                    selected,
                    isDarkMode,
                )
{ selectedCategory.value = category.slug }

    }

}
