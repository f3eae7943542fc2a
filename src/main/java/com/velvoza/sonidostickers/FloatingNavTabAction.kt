/*
 * Binds a fixed tab index to the tab-selection callback for one nav item.
 */
package com.velvoza.sonidostickers

internal class FloatingNavTabAction(
    private val onTabSelected: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onTabSelected(index)
    }
}
