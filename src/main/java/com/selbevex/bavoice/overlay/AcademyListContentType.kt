package com.selbevex.bavoice.overlay

internal class AcademyListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Forwards the item at index to contentType; index must be within items.
     */
    override fun invoke(index: Int): Any? = this.contentType.invoke(this.items[index])
}
