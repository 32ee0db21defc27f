package com.selbevex.bavoice.ui.screens

/**
 * An exhaustive when over this enum must handle None besides the three outcomes.
 */
private enum class PackReviewUiState {
    None,
    Pending,
    Approved,
    Rejected,
}
