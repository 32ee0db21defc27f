/*
 * Builds the app's Material color scheme from saved settings and wraps the content in it. One dark
 * flag, taken from the color mode and the system setting, drives the light or dark dynamic scheme,
 * the palette generator and the contrast of the status and navigation bar icons. The generated
 * scheme may get a black background, then feeds both the home palette local and the expressive
 * Material theme around the content.
 */
package com.selbevex.bavoice.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsControllerCompat
import com.materialkolor.rememberDynamicColorScheme

@Composable
fun BAVoiceMaterialTheme(
    appSettings: AppSettings,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val systemInDarkTheme = isSystemInDarkTheme()
    // Dark when the mode forces dark, or when it follows the system and the system is dark; any
    // other mode yields light.
    val isDarkTheme = appSettings.colorMode.isDark() ||
        (appSettings.colorMode.isSystem() && systemInDarkTheme)
    // A key color of 0 means no custom seed: derive the scheme from the system dynamic colors
    val isKeyColorUnset = appSettings.keyColor == 0
    val paletteStyle = appSettings.paletteStyle
    val colorSpec = appSettings.colorSpec
    val dynamicColorScheme = when {
        isKeyColorUnset -> {
            // With no seed, the system dynamic scheme supplies the primary, secondary, tertiary,
            // neutral and error source colors, so the generated palette follows them while still
            // applying the chosen style and spec.
            val dynamicScheme = if (isDarkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            rememberDynamicColorScheme(
                seedColor = Color.Unspecified,
                isDark = isDarkTheme,
                style = paletteStyle,
                specVersion = colorSpec,
                primary = dynamicScheme.primary,
                secondary = dynamicScheme.secondary,
                tertiary = dynamicScheme.tertiary,
                neutral = dynamicScheme.surface,
                neutralVariant = dynamicScheme.surfaceVariant,
                error = dynamicScheme.error
            )
        }

        else -> rememberDynamicColorScheme(
            seedColor = Color(appSettings.keyColor),
            isDark = isDarkTheme,
            style = paletteStyle,
            specVersion = colorSpec
        )
    }
    val useOled = appSettings.useOledBlackBackground
    // Keyed on the scheme and both flags, so the copy is rebuilt only when one of them changes.
    val colorScheme = remember(dynamicColorScheme, isDarkTheme, useOled) {
        // The black background applies only in dark mode; in light mode the OLED setting has no
        // effect.
        if (isDarkTheme && appSettings.useOledBlackBackground)
            dynamicColorScheme.copy(background = Color.Black) else dynamicColorScheme
    }

    // Reruns only when the dark flag flips; if the context is not an Activity, nothing is changed.
    LaunchedEffect(isDarkTheme) {
        val window = (context as? Activity)?.window ?: return@LaunchedEffect
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = !isDarkTheme
        controller.isAppearanceLightNavigationBars = !isDarkTheme
    }

    // Recomputed only when the final scheme changes, so the home palette matches the theme colors.
    val homePalette = remember(colorScheme) { homePaletteFromScheme(colorScheme) }
    CompositionLocalProvider(LocalHomePalette provides homePalette) {
    MaterialExpressiveTheme(
        colorScheme = colorScheme,
        motionScheme = MotionScheme.expressive(),
        typography = Typography,
    ) {
        // Also applies bar icon contrast after each recomposition, alongside the effect above.
        SystemBarsAppearance(useDarkTheme = isDarkTheme)
        MonetColorsProvider.UpdateCss()
        content()
    }
    }
}
