package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.StudentDto

/**
 * Maps a lazy-list index to its item's content type; index must be in range.
 */
private class StudentListItemContentType(
    private val contentType: (StudentDto) -> Any?,
    private val items: List<StudentDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
