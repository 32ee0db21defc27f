/*
 * Provides a shared default slot that shows its SnackbarData through Snackbar.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.runtime.Composable

internal object SnackbarSlots {
    internal val Default: @Composable (SnackbarData) -> Unit = { Snackbar(it) }
}
