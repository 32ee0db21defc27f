package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selbevex.bavoice.R
import com.selbevex.bavoice.ui.components.AppTopBarTitle

/**
 * Every lambda here captures nothing, so a single shared instance is reused on every recomposition
 * and at every call site. Anything that must vary per call has to be passed in, not read from
 * outer state.
 */
object `ComposableSingletons$AppVersionScreenKt` {
    internal val `lambda$_1262842008`: @Composable () -> Unit = {
        AppTopBarTitle(stringResource(R.string.app_version_title))
    }
    internal val `lambda$460937849`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.app_version_history_section),
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }
    /**
     * The fixed 100dp height gives the centred indicator a stable slot inside a lazy list item.
     */
    internal val `lambda$172665274`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().height(100.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
    /**
     * The RowScope receiver matches a button's content slot.
     */
    internal val `lambda$790799318`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_version_retry))
    }
    internal val `lambda$1441039966`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The indicator is sized at 28dp, smaller than its default, inside 16dp padding.
            CircularProgressIndicator(modifier = Modifier.size(28.dp))
        }
    }
    internal val `lambda$_1939256488`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_version_download_latest))
    }
    internal val `lambda$418370652`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_version_btn_download))
    }
    internal val `lambda$_891496123`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_version_btn_download_page))
    }
    internal val `lambda$_245596933`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.app_version_dialog_close))
    }
}
