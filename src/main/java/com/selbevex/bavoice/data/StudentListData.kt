/*
 * Holds a list of students together with an optional academy display name.
 */
package com.selbevex.bavoice.data

import com.selbevex.bavoice.data.model.StudentDto

data class StudentListData(
    val students: List<StudentDto>,
    /** 学院显示名；无则 null */
    val academyDisplayName: String?
)
