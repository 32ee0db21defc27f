/*
 * Private data class pairing a special-table fill color with its content color.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.ui.graphics.Color

private data class TableSpecialToneColors(
    val specialTableFill: Color,
    val onContentSurface: Color,
)
