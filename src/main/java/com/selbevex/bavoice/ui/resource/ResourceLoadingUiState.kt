/*
 * Three outcomes of the resource-loading step; an Error carries its message and whether offline
 * entry is offered.
 */
package com.selbevex.bavoice.ui.resource

sealed interface ResourceLoadingUiState {
    data object Loading : ResourceLoadingUiState
    data object Success : ResourceLoadingUiState
    data class Error(
        val message: String,
        val canContinueOffline: Boolean = false,
    ) : ResourceLoadingUiState
}
