package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Every lambda here renders nothing. The RowScope ones fit row-scoped slots, the rest fit plain
 * slots.
 */
internal object `ComposableSingletons$TopAppBarKt` {
    internal val `lambda$415152317`: @Composable () -> Unit = {}

    internal val `lambda$1821437855`: @Composable RowScope.() -> Unit = {}

    internal val `lambda$711475350`: @Composable () -> Unit = {}

    internal val `lambda$110609120`: @Composable () -> Unit = {}

    internal val `lambda$_1648886846`: @Composable RowScope.() -> Unit = {}

    internal val `lambda$_2136001607`: @Composable () -> Unit = {}

    internal val `lambda$_765800792`: @Composable () -> Unit = {}

    internal val `lambda$_1968859695`: @Composable () -> Unit = {}
}
