/*
 * Turns a list index into a content type by applying the delegate to items[index].
 */
package com.velvoza.sonidostickers

internal class ExploreItemsContentType(

    private val delegate: Function1<Any?, Any?>,

    private val items: List<Any?>,

) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? =

        delegate.invoke(items[index])

}
