/*
 * Holds do-nothing composable lambdas, two with a RowScope receiver and one without, created once
 * so that top bar slots needing no content can reuse them.
 */
package com.selbevex.bavoice.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object AppTopBarSlots {
    internal val emptyRowContent: @Composable RowScope.() -> Unit = {
    }
    internal val emptyContent: @Composable () -> Unit = {
    }
    internal val emptyTrailingRowContent: @Composable RowScope.() -> Unit = {
    }
}
