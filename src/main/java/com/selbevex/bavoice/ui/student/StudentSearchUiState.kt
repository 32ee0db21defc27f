/*
 * Student search screen state: loading flag, optional error message and the loaded entries.
 */
package com.selbevex.bavoice.ui.student

import com.selbevex.bavoice.data.model.StudentSearchEntry

data class StudentSearchUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val entries: List<StudentSearchEntry> = emptyList()
)
