/*
 * Lazy-list pill chip that shows the unfiltered view as selected and clears the category choice
 * when tapped.
 */
package com.velvoza.sonidostickers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvoza.sonidostickers.ui.PillChip

@Composable
internal fun LazyItemScope.ConSonidoPill(isDarkMode: Boolean, selectedCategory: MutableState<String?>) {
    // Null means no category filter is set.
    val selected = selectedCategory.value == null
    PillChip("Con sonido", selected, isDarkMode, onClick = { selectedCategory.value = null })
}
