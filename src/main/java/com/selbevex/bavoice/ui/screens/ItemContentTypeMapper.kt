/*
 * Maps an index to contentType of the item there; invalid indexes throw.
 */
package com.selbevex.bavoice.ui.screens

private class ItemContentTypeMapper(

    private val contentType: (item: Any?) -> Any?,

    private val items: List<Any?>

) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {

        return contentType(items[index])

    }

}
