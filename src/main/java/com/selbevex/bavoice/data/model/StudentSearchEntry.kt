package com.selbevex.bavoice.data.model

/**
 * 检索用的学生及其所属学院。
 */
data class StudentSearchEntry(
    val student: StudentDto,
    val academyCode: String,
    val academyName: String
)
