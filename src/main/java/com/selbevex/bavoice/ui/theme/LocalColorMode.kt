package com.selbevex.bavoice.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

val LocalColorMode = staticCompositionLocalOf { ColorMode.SYSTEM.value }

@Composable
fun isAppInDarkTheme(): Boolean {
    // Light and Monet light force light; dark, Monet dark and AMOLED dark force dark; any other
    // value, including the default SYSTEM, follows the system.
    return when (LocalColorMode.current) {
        ColorMode.LIGHT.value -> false
        ColorMode.DARK.value -> true
        ColorMode.MONET_LIGHT.value -> false
        ColorMode.MONET_DARK.value, ColorMode.DARK_AMOLED.value -> true
        else -> isSystemInDarkTheme()
    }
}
