/*
 * Supplies the crash report dialog's texts as stored composable lambdas. Each lambda shows one
 * string resource when it is invoked. The send and dismiss labels take a RowScope receiver so they
 * fit button content slots. The title and message take no receiver.
 */
package com.selbevex.bavoice.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.selbevex.bavoice.R

/**
 * The button lambdas never touch their RowScope receiver, which is there only to match the slot
 * type. The suppression silences that lint warning.
 */
@Suppress("UnusedReceiverParameter")
object CrashReportDialogSlots {
    internal val sendButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.crash_report_dialog_send)
        )
    }
    internal val dismissButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.crash_report_dialog_dismiss)
        )
    }
    internal val titleContent: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.crash_report_dialog_title)
        )
    }
    internal val messageContent: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.crash_report_dialog_message)
        )
    }
}
