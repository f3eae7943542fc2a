/*
 * Content-type lambda that returns null for every item it receives.
 */
package com.velvoza.sonidostickers

internal object ExploreGridItemsNullType : Function1<Any, Nothing?> {

    override fun invoke(item: Any): Nothing? = null

}
