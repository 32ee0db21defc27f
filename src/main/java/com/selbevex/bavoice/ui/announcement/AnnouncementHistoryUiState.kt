/*
 * Paged state for the announcement history list; hasMore is true while fewer items are loaded than
 * listTotal, e.g. 20 of 45.
 */
package com.selbevex.bavoice.ui.announcement

import com.selbevex.bavoice.data.model.AnnouncementDto

data class AnnouncementHistoryUiState(
    val items: List<AnnouncementDto> = emptyList(),
    val listTotal: Int = 0,
    val loadedPage: Int = 0,
    val listLoading: Boolean = true,
    val listLoadingMore: Boolean = false,
    val errorMessage: String? = null,
) {
    val hasMore: Boolean get() = items.size < listTotal && listTotal > 0
}
