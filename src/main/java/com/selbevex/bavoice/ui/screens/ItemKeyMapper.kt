package com.selbevex.bavoice.ui.screens

/** items 的 key 映射，指向传入的 key 函数 */
private class ItemKeyMapper(

    private val key: (item: Any?) -> Any,

    private val items: List<Any?>

) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {

        // The key depends only on the item, not its position.
        return key(items[index])

    }

}
