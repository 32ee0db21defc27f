package com.selbevex.bavoice.ui.screens

private class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws here before null is ever returned.
     */
    override fun invoke(i: Int): Any? {
        items[i]
        // No content type is given, so every row shares the same one.
        return null
    }
}
