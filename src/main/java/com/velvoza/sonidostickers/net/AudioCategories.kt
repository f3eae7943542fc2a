/*
 * Pairs audio categories with a sound count as one value.
 */
package com.velvoza.sonidostickers.net

data class AudioCategories(
    val categories: List<AudioCategory>,
    val soundCount: Int,
)
