/*
 * Wraps the Material3 TopAppBar with the shared AppTopBarTitle and a navigation icon passed in by
 * the caller, leaving actions and scroll behavior at the library defaults.
 */
package com.selbevex.bavoice.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

// 标准 Material3 TopAppBar：容器色与滚动后容器色均使用 surface 纯色。
@Composable
internal fun AppMiuixPlainTopBar(
    title: String,
    navigationIcon: @Composable () -> Unit,
) {
    // Giving the scrolled color the same value as the resting color keeps the bar from changing
    // tint when content scrolls beneath it.
    TopAppBar(
        title = { AppTopBarTitle(text = title) },
        navigationIcon = navigationIcon,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            scrolledContainerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}
