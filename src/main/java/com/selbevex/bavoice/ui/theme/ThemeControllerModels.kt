package com.selbevex.bavoice.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

val LocalColorMode = staticCompositionLocalOf { 0 }

@Composable
fun isAppInDarkTheme(): Boolean {
    // Modes 1 and 4 force light; 2, 5 and 6 force dark; any other value, including the default 0,
    // follows the system.
    return when (LocalColorMode.current) {
        1 -> false
        2 -> true
        4 -> false
        5, 6 -> true
        else -> isSystemInDarkTheme()
    }
}
