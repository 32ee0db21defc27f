package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Every lambda here renders nothing. The RowScope one fits row-scoped slots, the other fits plain
 * slots.
 */
internal object TopAppBarSlots {
    internal val Empty: @Composable () -> Unit = {}

    internal val EmptyRow: @Composable RowScope.() -> Unit = {}
}
