package com.selbevex.bavoice.data.model

/**
 * 按关键词过滤学生：子串、trim、大小写无关。
 */
fun List<StudentSearchEntry>.filteredByStudentSearchQuery(query: String): List<StudentSearchEntry> {
    val s = query.trim()
    // A blank or whitespace-only query returns the original list unfiltered.
    if (s.isEmpty()) return this
    val needle = s.lowercase()
    return filter { entry ->
        val st = entry.student
        // An entry stays if any field contains the needle; a null introduction never matches.
        st.name.lowercase().contains(needle) ||
            st.code.lowercase().contains(needle) ||
            (st.introduction ?: "").lowercase().contains(needle) ||
            entry.academyName.lowercase().contains(needle) ||
            entry.academyCode.lowercase().contains(needle)
    }
}
