/*
 * Shows a one-time alert when CrashReporter reports a pending crash, letting the user either share
 * the report through the system chooser or acknowledge it. The visibility flag is seeded from
 * hasPendingCrash, and every exit path (share, dismiss button or outside dismissal) clears it, so
 * the dialog stays hidden for the rest of this composition. acknowledgePendingCrash and
 * onReportShared are the calls that tell CrashReporter the crash was handled. The share path calls
 * onReportShared after a successful launch, and calls acknowledgePendingCrash when no intent could
 * be built.
 */
package com.selbevex.bavoice.ui.components

import android.content.Intent
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.selbevex.bavoice.R
import com.selbevex.bavoice.util.CrashReporter

@Composable
fun CrashReportDialog() {
    val context = LocalContext.current
    // remember evaluates hasPendingCrash only on first composition, so a crash recorded later does
    // not reopen the dialog until this composable leaves and re-enters the composition.
    var showDialog by remember { mutableStateOf(CrashReporter.hasPendingCrash(context)) }

    if (!showDialog) return

    // A back press or outside tap acknowledges the crash exactly like the dismiss button.
    AlertDialog(
        onDismissRequest = {
            CrashReporter.acknowledgePendingCrash(context)
            showDialog = false
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val shareIntent = CrashReporter.createShareIntentForPending(context)
                    if (shareIntent != null) {
                        // runCatching covers both the launch and onReportShared, so onReportShared
                        // runs only when startActivity returned without throwing. Any exception
                        // becomes a long toast showing its message, or the generic failure text if
                        // the message is null.
                        runCatching {
                            context.startActivity(
                                Intent.createChooser(
                                    shareIntent,
                                    context.getString(R.string.crash_report_share_chooser)
                                )
                            )
                            CrashReporter.onReportShared(context)
                        }.onFailure { throwable ->
                            Toast.makeText(
                                context,
                                throwable.message ?: context.getString(R.string.crash_report_share_failed),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        // No report could be prepared; drop the pending crash so the dialog does not return
                        Toast.makeText(
                            context,
                            context.getString(R.string.crash_report_share_failed),
                            Toast.LENGTH_LONG
                        ).show()
                        CrashReporter.acknowledgePendingCrash(context)
                    }
                    showDialog = false
                }
            ) {
                ShareButtonLabel()
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    CrashReporter.acknowledgePendingCrash(context)
                    showDialog = false
                }
            ) {
                AcknowledgeButtonLabel()
            }
        },
        title = { CrashReportTitle() },
        text = { CrashReportText() }
    )
}

@Composable
private fun ShareButtonLabel() {
    Text(text = stringResource(R.string.crash_report_dialog_send))
}

@Composable
private fun AcknowledgeButtonLabel() {
    Text(text = stringResource(R.string.crash_report_dialog_dismiss))
}

@Composable
private fun CrashReportTitle() {
    Text(text = stringResource(R.string.crash_report_dialog_title))
}

@Composable
private fun CrashReportText() {
    Text(text = stringResource(R.string.crash_report_dialog_message))
}
