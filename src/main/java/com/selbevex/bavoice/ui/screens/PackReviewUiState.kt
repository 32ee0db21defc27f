/*
 * Enumerates four pack review states, from None through Rejected.
 */
package com.selbevex.bavoice.ui.screens

internal enum class PackReviewUiState {
    None,
    Pending,
    Approved,
    Rejected,
}
