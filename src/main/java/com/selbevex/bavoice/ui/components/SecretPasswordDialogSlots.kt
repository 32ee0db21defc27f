/*
 * Supplies the secret password dialog's texts as stored composable lambdas, each rendering one
 * string resource. The confirm and cancel labels carry a RowScope receiver for button slots. The
 * wrong-password message and the field label have none.
 */
package com.selbevex.bavoice.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.selbevex.bavoice.R

/**
 * The receiver is unused and only matches the button slot type. Strings are looked up each time a
 * lambda is composed, so they follow the current configuration.
 */
@Suppress("UnusedReceiverParameter")
object SecretPasswordDialogSlots {
    internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.secret_password_confirm)
        )
    }
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.secret_password_cancel)
        )
    }
    internal val wrongPasswordContent: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.secret_password_wrong)
        )
    }
    internal val labelContent: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.secret_password_label)
        )
    }
}
