/*
 * Shared store-screen dimensions: 12 dp padding and list spacing, 20 dp card corners.
 */
package com.selbevex.bavoice.ui.store

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object ResourceStoreMiuixTokens {
    val contentPadH = 12.dp
    val listItemSpacing = 12.dp
    val cardShape = RoundedCornerShape(20.dp)
}
