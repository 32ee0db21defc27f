package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.StudentDto

/**
 * Maps a lazy-list index to its item's key; index must be in range.
 */
private class StudentListItemKey(
    private val key: (StudentDto) -> Any,
    private val items: List<StudentDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
