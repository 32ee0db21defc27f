/*
 * Holds the home screen's loading flag, error text and latest announcement.
 */
package com.selbevex.bavoice.ui.announcement

import com.selbevex.bavoice.data.model.AnnouncementDto

data class AnnouncementHomeUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val latest: AnnouncementDto? = null,
)
