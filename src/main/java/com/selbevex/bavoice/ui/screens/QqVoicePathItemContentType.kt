package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.qq.QqVoiceFileEntry

private class QqVoicePathItemContentType(
    private val contentType: (QqVoiceFileEntry) -> Any?,
    private val items: List<QqVoiceFileEntry>,
) : (Int) -> Any? {
    /**
     * Looks up the entry by index and lets the given function classify it.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
