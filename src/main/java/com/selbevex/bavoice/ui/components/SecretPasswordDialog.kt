/*
 * Asks for a password in a dialog and hands the typed text to the caller's onConfirm, whose
 * Boolean result decides acceptance. An accepted password closes the dialog through onDismiss,
 * while a rejected one keeps it open with the field marked as an error until the user edits it.
 * The typed text stays masked and lives only in this composable's remembered state, starting empty
 * each time the dialog enters composition.
 */
package com.selbevex.bavoice.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.selbevex.bavoice.R

@Composable
fun SecretPasswordDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Boolean
) {
    var password by remember { mutableStateOf("") }
    // Set by a rejected confirm and cleared on every keystroke, this flag drives both isError and
    // the supporting error text.
    var showError by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                // Close only when the password is accepted, otherwise flag the field as wrong
                if (onConfirm(password)) {
                    // onDismiss is the close callback for success, cancel and outside dismissal
                    // alike, so the caller cannot tell from it which path closed the dialog.
                    onDismiss()
                } else {
                    showError = true
                }
            }) {
                SecretPasswordConfirmLabel()
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                SecretPasswordDismissLabel()
            }
        },
        text = {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; showError = false },
                label = { SecretPasswordFieldLabel() },
                supportingText = if (showError) { { SecretPasswordErrorText() } } else null,
                isError = showError,
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
        },
        shape = RectangleShape
    )
}

@Composable
private fun SecretPasswordConfirmLabel() {
    Text(text = stringResource(R.string.secret_password_confirm))
}

@Composable
private fun SecretPasswordDismissLabel() {
    Text(text = stringResource(R.string.secret_password_cancel))
}

@Composable
private fun SecretPasswordFieldLabel() {
    Text(text = stringResource(R.string.secret_password_label))
}

@Composable
private fun SecretPasswordErrorText() {
    Text(text = stringResource(R.string.secret_password_wrong))
}
