package com.selbevex.bavoice.ui.store

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Shared padding, spacing and card shape for the store screens.
 */
object ResourceStoreMiuixTokens {
    val ContentPadH = 12.dp
    val ListItemSpacing = 12.dp
    val CardShape = RoundedCornerShape(20.dp)
}
