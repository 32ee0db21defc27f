package com.selbevex.bavoice.overlay

internal class StudentKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps a row position to its item's key; throws if index is out of range.
     */
    override fun invoke(index: Int): Any = this.key.invoke(this.items[index])
}
