/*
 * Holds one immutable snapshot of a resource pack store screen: a paged list of store items, one
 * pack's detail with view, like and comment counts, a paged comment list, and the user's login
 * state, each with its own loading and error flags.
 */
package com.selbevex.bavoice.ui.store

import com.selbevex.bavoice.data.model.ResourcePackCommentDto
import com.selbevex.bavoice.data.model.ResourcePackDetailDto
import com.selbevex.bavoice.data.model.ResourcePackStoreItemDto

/**
 * Every field has a default, so ResourceStoreUiState() is an empty state: no items, no detail, no
 * errors, and both lists starting at page 1 with 20 per page.
 */
data class ResourceStoreUiState(
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val items: List<ResourcePackStoreItemDto> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 20,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val errorMessage: String? = null,
    val detail: ResourcePackDetailDto? = null,
    val detailLoading: Boolean = false,
    val detailError: String? = null,
    val liked: Boolean = false,
    val viewCount: Int = 0,
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val comments: List<ResourcePackCommentDto> = emptyList(),
    val commentsLoading: Boolean = false,
    val commentsLoadingMore: Boolean = false,
    val commentsPage: Int = 1,
    val commentsPageSize: Int = 20,
    val commentsHasMore: Boolean = false,
    val postingComment: Boolean = false,
    val currentUserId: Long? = null,
    val isLoggedIn: Boolean = false,
)
