/*
 * Holds a prebuilt search-icon slot, created once as a shared lambda so every caller gets the same
 * instance.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.basic.Search
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal object SearchBarSlots {
    /**
     * Pads the icon with the SearchBarDefaults start and end insets and tints it with the current
     * theme's onSurfaceContainerHigh color at composition.
     */
    internal val LeadingSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = MiuixIcons.Basic.Search,
            contentDescription = "Search",
            modifier = Modifier.padding(start = SearchBarDefaults.LeadingIconStartPadding, end = SearchBarDefaults.LeadingIconEndPadding),
            tint = MiuixTheme.colorScheme.onSurfaceContainerHigh,
        )
    }
}
