/*
 * Home banner screen state; starts loading with no items and no error.
 */
package com.selbevex.bavoice.ui.home

import com.selbevex.bavoice.data.model.ClientBannerDto

data class ClientBannerHomeUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val items: List<ClientBannerDto> = emptyList(),
)
