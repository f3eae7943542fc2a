/*
 * A single shared callback that takes two strings, ignores both and does nothing.
 */
package com.velvoza.sonidostickers.ui

internal object NoOpStringPairCallback : (String, String) -> Unit {
    override fun invoke(first: String, second: String) = Unit
}
