package top.yukonga.miuix.kmp.basic

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SnackbarKt` {
    /**
     * Passes the SnackbarData straight to Snackbar, with no other arguments.
     */
    internal val `lambda$_1359932812`: @Composable (SnackbarData) -> Unit = { it -> Snackbar(it) }
}
