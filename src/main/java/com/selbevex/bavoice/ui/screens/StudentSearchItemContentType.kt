package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.StudentSearchEntry

/**
 * Maps a lazy-list index to its entry's content type; index must be in range.
 */
private class StudentSearchItemContentType(
    private val contentType: (StudentSearchEntry) -> Any?,
    private val items: List<StudentSearchEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
