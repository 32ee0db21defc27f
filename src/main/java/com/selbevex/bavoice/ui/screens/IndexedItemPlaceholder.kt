/*
 * Maps a list index to a null content type.
 */
package com.selbevex.bavoice.ui.screens

/** items 带索引的默认 contentType，始终返回 null */
private class IndexedItemPlaceholder(

    private val items: List<Any?>

) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {

        // An out-of-range index still throws here, though the item is discarded.
        items[index]

        return null

    }

}
