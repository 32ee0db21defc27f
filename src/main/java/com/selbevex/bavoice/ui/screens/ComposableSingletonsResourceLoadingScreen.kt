package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.selbevex.bavoice.R

/** Shared composable lambdas used by the resource loading screen. */
internal object `ComposableSingletons$ResourceLoadingScreenKt` {
    // "Retry" button content
    internal val `lambda$958863701`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.resource_loading_retry))
    }

    // "Continue offline" button content
    internal val `lambda$34301746`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.resource_loading_offline_continue))
    }
}
