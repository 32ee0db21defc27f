package com.selbevex.bavoice.ui.student

import com.selbevex.bavoice.data.model.StudentDto

data class StudentListUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val students: List<StudentDto> = emptyList(),
    /** Number of students currently rendered in the list (students[0 until displayedCount]). */
    val displayedCount: Int = 0,
    val pageSize: Int = 40,
    /** 学校展示名，可为 null */
    val academyDisplayName: String? = null,
) {
    val visibleStudents: List<StudentDto>
        get() = students.take(displayedCount)
    /**
     * With 100 students and pageSize 40, displayedCount goes 40, 80, then 100, where hasMore turns
     * false.
     */
    val hasMore: Boolean get() = displayedCount < students.size
}
