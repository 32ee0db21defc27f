/*
 * Makes the status and navigation bars transparent and gives them dark icons on a light theme and
 * light icons on a dark theme.
 */
package com.selbevex.bavoice.ui.theme

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun SystemBarsAppearance(
    useDarkTheme: Boolean
) {
    val view = LocalView.current
    // Runs after every successful recomposition, so these settings are reapplied each time;
    // without an Activity window it does nothing.
    SideEffect {
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        window.statusBarColor = Color.Transparent.toArgb()
        window.navigationBarColor = Color.Transparent.toArgb()
        WindowCompat.getInsetsController(window, view).apply {
            isAppearanceLightStatusBars = !useDarkTheme
            isAppearanceLightNavigationBars = !useDarkTheme
        }
    }
}
