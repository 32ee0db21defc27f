/*
 * Shows the given agreement error text in a snackbar, suspending until dismissed.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLoginErrAgreeMessage(snackbarHostState: SnackbarHostState, errAgree: String) {
    snackbarHostState.showSnackbar(errAgree)
}
