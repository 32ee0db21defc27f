package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selbevex.bavoice.R
import com.selbevex.bavoice.ui.components.AppTopBarTitle

/** Shared composable lambdas used by the QQ voice path browser screen. */
internal object `ComposableSingletons$QqVoicePathBrowserScreenKt` {
    // Top bar title
    internal val `lambda$-1520998808`: @Composable () -> Unit = {
        AppTopBarTitle(stringResource(R.string.qq_voice_path_browser_title))
    }

    // "Up" button content
    internal val `lambda$261474425`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(
            stringResource(R.string.qq_voice_path_browser_up),
            modifier = Modifier.padding(start = 4.dp)
        )
    }

    // "Refresh" button content
    internal val `lambda$779177648`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(
            stringResource(R.string.qq_voice_path_browser_refresh),
            modifier = Modifier.padding(start = 4.dp)
        )
    }

    /**
     * Button content for the probe_dir label. It is text only, like the other probe buttons.
     */
    internal val `lambda$1356373361`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.qq_voice_path_browser_probe_dir))
    }

    /**
     * Read probe button content. It is text only, like the other probe buttons.
     */
    internal val `lambda$1905167091`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.qq_voice_path_browser_probe_read))
    }

    /**
     * Overwrite probe button content. It is text only, without the 16dp icon and 4dp gap that the
     * Up and Refresh buttons use.
     */
    internal val `lambda$-1973120164`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.qq_voice_path_browser_probe_overwrite))
    }

    /**
     * Delete probe button content. It is text only, like the other probe buttons.
     */
    internal val `lambda$-296096837`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.qq_voice_path_browser_probe_delete))
    }

    // Empty slot content
    internal val `lambda$1715695375`: @Composable () -> Unit = {}

    /**
     * Close button content. It has no icon.
     */
    internal val `lambda$275209968`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.qq_voice_path_browser_close))
    }
}
