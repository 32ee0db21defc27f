package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.StudentSearchEntry

/**
 * Maps a lazy-list index to its entry's key; index must be in range.
 */
private class StudentSearchItemKey(
    private val key: (StudentSearchEntry) -> Any,
    private val items: List<StudentSearchEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
