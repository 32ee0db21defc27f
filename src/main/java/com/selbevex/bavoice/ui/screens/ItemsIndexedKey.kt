/*
 * Builds a row key by passing an index and the item there to the key function.
 */
package com.selbevex.bavoice.ui.screens

private class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        val item = items[i]
        return key.invoke(i, item)
    }
}
