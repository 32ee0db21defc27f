/*
 * Maps each list index to a content type: it reads that item, then always returns null.
 */
package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.ClientLinkItemDto

private class LinkSetItemContentType(
    private val items: List<ClientLinkItemDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val unused = items[index]
        return null
    }
}
