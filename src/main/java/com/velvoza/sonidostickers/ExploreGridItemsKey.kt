/*
 * Turns a grid index into an item key by applying the delegate to items[index].
 */
package com.velvoza.sonidostickers

internal class ExploreGridItemsKey(

    private val delegate: Function1<Any?, Any>,

    private val items: List<Any?>,

) : Function1<Int, Any> {

    override fun invoke(index: Int): Any =

        delegate.invoke(items[index])

}
