/*
 * Content-type lambda that returns null for every list item it receives.
 */
package com.velvoza.sonidostickers

internal object ExploreItemsNullType : Function1<Any, Nothing?> {

    override fun invoke(item: Any): Nothing? = null

}
