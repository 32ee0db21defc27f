package com.selbevex.bavoice.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.selbevex.bavoice.R

private suspend fun showLoginRequiredSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar(context.getString(R.string.resource_store_need_login_upload))
}
