/*
 * Pairs a navigation entry's text label with its vector icon.
 */
package com.velvoza.sonidostickers

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavItem(
    val label: String,
    val icon: ImageVector,
)
