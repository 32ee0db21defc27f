package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbevex.bavoice.R
import com.selbevex.bavoice.ui.components.AppTopBarTitle
import com.selbevex.bavoice.ui.theme.LocalHomePalette

// Shared, non-capturing composable lambdas used by the About screen.
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsAboutUsScreenKt {
    /**
     * Each lambda is held in a single val, so callers pass the same instance on every
     * recomposition and Compose can skip unchanged content.
     */
    @Suppress("FunctionName")
    internal val lambda_379118044: @Composable () -> Unit = {
        AppTopBarTitle(stringResource(id = R.string.about_us_title))
    }

    @Suppress("FunctionName")
    internal val lambda_125444746: @Composable LazyItemScope.() -> Unit = {
        AboutAppHero()
    }

    /**
     * Alpha 0.85 dims the palette's bodyText colour. The 4.dp start and end padding lines the text
     * up with the 4.dp start inset of the section label.
     */
    @Suppress("FunctionName")
    internal val lambda_122078126: @Composable LazyItemScope.() -> Unit = {
        val text = stringResource(id = R.string.about_intro_body)
        val bodyMedium = MaterialTheme.typography.bodyMedium
        Text(
            text = text,
            style = bodyMedium,
            color = LocalHomePalette.current.bodyText.copy(alpha = 0.85f),
            lineHeight = 22.sp,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
        )
    }

    /**
     * The spacer sits in the same item as the label, so the 8.dp gap scrolls with the label.
     */
    @Suppress("FunctionName")
    internal val lambda_1457451855: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
        val s = stringResource(R.string.about_section_roles)
        val labelLarge = MaterialTheme.typography.labelLarge
        val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
        Text(
            text = s,
            style = labelLarge,
            color = onSurfaceVariant,
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
        )
    }

    /**
     * The fixed 120.dp height keeps the list from collapsing while the spinner is the only item.
     */
    @Suppress("FunctionName")
    internal val lambda_1161908047: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().height(120.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }

    /**
     * This is the same text as the retry label below, but it is a separate instance, so changing
     * one leaves the other as it is.
     */
    @Suppress("FunctionName")
    internal val lambda_1474261325: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.about_retry),
        )
    }

    /**
     * The 16.dp vertical padding gives the empty-state message room when it is the only item.
     */
    @Suppress("FunctionName")
    internal val lambda_957458503: @Composable LazyItemScope.() -> Unit = {
        val s = stringResource(R.string.about_empty)
        val bodyMedium = MaterialTheme.typography.bodyMedium
        val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
        Text(
            text = s,
            style = bodyMedium,
            color = onSurfaceVariant,
            modifier = Modifier.padding(vertical = 16.dp),
        )
    }

    @Suppress("FunctionName")
    internal val lambda_1178571094: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.about_retry),
        )
    }

    /**
     * contentDescription is null, so accessibility services treat this icon as decorative and skip
     * it. All trailing icons share ContactTrailingIconDp and contactTrailingIconTint(), so they
     * render at one size and tint.
     */
    @Suppress("FunctionName")
    internal val lambda_1804885212: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(ContactTrailingIconDp),
            tint = contactTrailingIconTint(),
        )
    }

    /**
     * Unlike the open-in-new icons, this one carries a description, so a screen reader announces
     * it.
     */
    @Suppress("FunctionName")
    internal val lambda_1023275874: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Groups,
            contentDescription = stringResource(id = R.string.about_cd_join_qq_group),
            modifier = Modifier.size(ContactTrailingIconDp),
            tint = contactTrailingIconTint(),
        )
    }

    /**
     * This and the two other copy icons are identical but separate. Keep them in step when
     * changing one.
     */
    @Suppress("FunctionName")
    internal val lambda_2118550074: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = stringResource(id = R.string.about_copy_group),
            modifier = Modifier.size(ContactTrailingIconDp),
            tint = contactTrailingIconTint(),
        )
    }

    @Suppress("FunctionName")
    internal val lambda_895609110: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(ContactTrailingIconDp),
            tint = contactTrailingIconTint(),
        )
    }

    @Suppress("FunctionName")
    internal val lambda_2106769348: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = stringResource(id = R.string.about_copy_group),
            modifier = Modifier.size(ContactTrailingIconDp),
            tint = contactTrailingIconTint(),
        )
    }

    @Suppress("FunctionName")
    internal val lambda_1106735642: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = stringResource(id = R.string.about_copy_group),
            modifier = Modifier.size(ContactTrailingIconDp),
            tint = contactTrailingIconTint(),
        )
    }

    @Suppress("FunctionName")
    internal val lambda_1708765767: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.about_dialog_close),
        )
    }

    @Suppress("FunctionName")
    internal val lambda_1712394295: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.about_role_homepage),
        )
    }
}
