/*
 * Text slots for the update dialogs, each reading one string resource when composed. Titles are
 * plain composables, while button labels take a RowScope receiver so they can fill button content.
 */
@file:Suppress("unused")

package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selbevex.bavoice.R

internal val updateDialogTitle: @Composable () -> Unit = @Composable {
    Text(stringResource(id = R.string.update_dialog_title))
}

internal val updateDialogLaterButton: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.update_dialog_later))
}

internal val updateDialogUpdateNowButton: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.update_dialog_update_now))
}

/**
 * This reads the same resource as updateDialogUpdateNowButton, so editing that string changes both
 * labels.
 */
internal val updateNowButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(id = R.string.update_dialog_update_now))
}

/**
 * This title uses its own resource, separate from the regular update title.
 */
internal val forceUpdateDialogTitle: @Composable () -> Unit = @Composable {
    Text(stringResource(id = R.string.update_dialog_force_title))
}
