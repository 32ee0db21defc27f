package com.selbevex.bavoice.ui.profile

import com.selbevex.bavoice.data.model.ResourcePackDetailDto

/**
 * 用户资源包列表的分页状态。
 */
data class UserResourcePacksUiState(
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val items: List<ResourcePackDetailDto> = emptyList(),
    val error: String? = null,
    val page: Int = 1,
    val pageSize: Int = 20,
    val hasMore: Boolean = false,
)
