package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selbevex.bavoice.R
import com.selbevex.bavoice.ui.components.AppTopBarTitle

/** Extracted `ComposableSingletons` lambdas for stable composition keys. */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$QqVoiceSettingsScreenKt` {
    /**
     * Each key passed to composableLambdaInstance identifies its lambda to the runtime, so every
     * key here must stay distinct. False marks it untracked, which holds only while the body
     * captures no changing state.
     */
    internal val `lambda$-1489428561`: @Composable () -> Unit =
        composableLambdaInstance(-1489428561, false, @Composable {
            // Reads only a string resource, so one shared instance can serve every composition of
            // the top bar.
            AppTopBarTitle(stringResource(R.string.qq_voice_settings_title))
        }) as @Composable () -> Unit

    internal val `lambda$1750860425`: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(1750860425, false, @Composable { _: LazyItemScope ->
            Text(
                text = stringResource(R.string.qq_voice_settings_intro),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }) as @Composable LazyItemScope.() -> Unit

    internal val `lambda$667796894`: @Composable () -> Unit =
        composableLambdaInstance(667796894, false, @Composable {
            Text(stringResource(R.string.qq_voice_uin_label))
        }) as @Composable () -> Unit

    internal val `lambda$-2055935619`: @Composable () -> Unit =
        composableLambdaInstance(-2055935619, false, @Composable {
            Text(stringResource(R.string.qq_voice_uin_hint))
        }) as @Composable () -> Unit

    internal val `lambda$1092926170`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(1092926170, false, @Composable { _: RowScope ->
            Text(stringResource(R.string.qq_voice_save_uin))
        }) as @Composable RowScope.() -> Unit

    /**
     * The icon has no content description because the button's text beside it already names the
     * action.
     */
    internal val `lambda$567872145`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(567872145, false, @Composable { _: RowScope ->
            Icon(
                Icons.Outlined.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            // A 4dp gap keeps the 18dp icon apart from the label; the refresh button below uses
            // 6dp.
            Spacer(Modifier.width(4.dp))
            Text(stringResource(R.string.qq_voice_detect_uin))
        }) as @Composable RowScope.() -> Unit

    internal val `lambda$469168091`: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(469168091, false, @Composable { _: LazyItemScope ->
            Row(
                Modifier.Companion.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Companion.Top,
            ) {
                // The full-width row with centered arrangement puts the 28dp spinner in the middle
                // of its list item.
                CircularProgressIndicator(Modifier.Companion.size(28.dp))
            }
        }) as @Composable LazyItemScope.() -> Unit

    /**
     * Bottom padding of 24dp at the end of the list keeps the last buttons clear of the screen
     * edge.
     */
    internal val `lambda$-1571080507`: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-1571080507, false, @Composable { _: LazyItemScope ->
            Spacer(Modifier.Companion.height(24.dp))
        }) as @Composable LazyItemScope.() -> Unit

    internal val `lambda$-1339473187`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1339473187, false, @Composable { _: RowScope ->
            Text(stringResource(R.string.qq_voice_grant_all_files))
        }) as @Composable RowScope.() -> Unit

    /**
     * As with the search button, the icon is decorative and the text beside it names the action.
     */
    internal val `lambda$379313939`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(379313939, false, @Composable { _: RowScope ->
            Icon(
                Icons.Outlined.Refresh,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.qq_voice_direct_recheck))
        }) as @Composable RowScope.() -> Unit

    internal val `lambda$-178978713`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-178978713, false, @Composable { _: RowScope ->
            Text(stringResource(R.string.qq_voice_install_shizuku))
        }) as @Composable RowScope.() -> Unit
}
