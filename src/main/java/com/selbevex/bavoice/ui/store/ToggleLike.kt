package com.selbevex.bavoice.ui.store

import kotlinx.coroutines.flow.update

/**
 * Calls unlike or like depending on the liked flag in the passed state, not the live _state. It
 * then writes the result into the detail fields and into the matching list item.
 */
internal suspend fun ResourceStoreViewModel.toggleLike(state: ResourceStoreUiState, packId: Int) {
    val prev = state.liked
    val result = if (prev) repository.unlike(packId) else repository.like(packId)
    result.onSuccess { payload ->
        val liked = payload.liked ?: !prev
        val total = payload.likeCount ?: state.likeCount
        _state.update {
            it.copy(
                liked = liked,
                likeCount = total,
                items = it.items.map { model ->
                    if (model.id == packId) model.copy(likeCount = total, liked = liked) else model
                },
            )
        }
    }.onFailure { e ->
        handleAuthFailureIfNeeded(e)
        // On failure, state is left unchanged and only a toast is set.
        _toast.value = e.message ?: "点赞操作失败"
    }
}
