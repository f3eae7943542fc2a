/*
 * Pairs a category slug with a count; equality compares both fields.
 */
package com.velvoza.sonidostickers.net

data class AudioCategory(
    val slug: String,
    val count: Int,
)
