/*
 * Fetches one page of comments for a pack and either replaces or extends the list in _state. It
 * also updates the loading flags, the page number, the count and whether more pages remain.
 */
package com.selbevex.bavoice.ui.store

import kotlinx.coroutines.flow.update

internal suspend fun ResourceStoreViewModel.loadComments(append: Boolean, packId: Int, page: Int) {
    // A fresh load clears the list and resets the page to 1 before the request, while an append
    // keeps the current list.
    _state.update {
        if (append) it.copy(commentsLoadingMore = true) else it.copy(commentsLoading = true, comments = emptyList(), commentsPage = 1)
    }
    repository.fetchComments(packId, page, _state.value.commentsPageSize)
        .onSuccess { resp ->
            val incoming = resp.list.orEmpty()
            _state.update {
                val merged = if (append) it.comments + incoming else incoming
                // With total 25 and 20 merged comments, hasMore is true. If total is missing,
                // merged.size is used and hasMore becomes false.
                val total = resp.total ?: merged.size
                it.copy(
                    comments = merged,
                    commentsLoading = false,
                    commentsPage = page,
                    commentCount = resp.total ?: it.commentCount,
                    commentsHasMore = merged.size < total,
                    commentsLoadingMore = false,
                )
            }
        }
        .onFailure { e ->
            handleAuthFailureIfNeeded(e)
            // On failure the existing comments stay and only the loading flags are cleared.
            _state.update { it.copy(commentsLoading = false, commentsLoadingMore = false) }
            _toast.value = e.message ?: "评论加载失败"
        }
}
