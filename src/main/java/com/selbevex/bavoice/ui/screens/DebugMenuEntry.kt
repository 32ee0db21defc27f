/*
 * Holds one debug menu row: a title, a summary, and an optional action text and click handler.
 */
package com.selbevex.bavoice.ui.screens

internal data class DebugMenuEntry(
    val title: String,
    val summary: String,
    val action: String?,
    val onClick: (() -> Unit)?
)
