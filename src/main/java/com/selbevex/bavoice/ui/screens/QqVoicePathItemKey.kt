package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.qq.QqVoiceFileEntry

private class QqVoicePathItemKey(
    private val key: (Any) -> Any,
    private val items: List<QqVoiceFileEntry>,
) : (Int) -> Any {
    /**
     * The key comes from the entry alone; the index only finds it.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
