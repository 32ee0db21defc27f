package com.selbevex.bavoice.ui.screens

/** items 带索引的 key 映射，指向传入的 key 函数 */
private class IndexedItemKeyMapper(

    private val key: (index: Int, item: Any?) -> Any,

    private val items: List<Any?>

) : Function1<Int, Any> {

    /**
     * index must be a valid index; the key function gets both index and item.
     */
    override fun invoke(index: Int): Any {

        val item = items[index]

        return key(index, item)

    }

}
