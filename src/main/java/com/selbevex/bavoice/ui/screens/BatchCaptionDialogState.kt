/*
 * Pairs an optional category key with a list of row keys.
 */
package com.selbevex.bavoice.ui.screens

/**
 * Equal keys make equal states.
 */
internal data class BatchCaptionDialogState(
    val categoryKey: String?,
    val rowKeys: List<String>
)
