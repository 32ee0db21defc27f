/*
 * Builds each index's key by passing the index and its item to the supplied function.
 */
package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.ClientLinkItemDto

private class LinkSetItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<ClientLinkItemDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
