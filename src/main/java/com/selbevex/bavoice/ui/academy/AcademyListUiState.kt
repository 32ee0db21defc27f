/*
 * Holds the academy list screen's loading flag, academies and optional error text.
 */
package com.selbevex.bavoice.ui.academy

import com.selbevex.bavoice.data.model.AcademyDto

data class AcademyListUiState(
    val loading: Boolean = false,
    val items: List<AcademyDto> = emptyList(),
    val error: String? = null,
)
