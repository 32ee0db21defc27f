/*
 * Builds the app's theme from AppSettings. The settings become a Miuix ThemeController, and
 * MiuixTheme is wrapped around the content. The resulting Miuix colours are converted into a
 * Material 3 ColorScheme, and its surfaces are reworked for light or dark mode. A home palette is
 * derived from that scheme, and both are provided to the content. The order matters: the Material
 * scheme is computed inside MiuixTheme because it reads MiuixTheme.colorScheme, and the palette is
 * computed after the surface adjustments so it sees the final colours.
 */
package com.selbevex.bavoice.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsControllerCompat
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamiccolor.ColorSpec
import top.yukonga.miuix.kmp.theme.ColorSchemeMode
import top.yukonga.miuix.kmp.theme.Colors
import top.yukonga.miuix.kmp.theme.LocalContentColor
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.ThemeColorSpec
import top.yukonga.miuix.kmp.theme.ThemeController
import top.yukonga.miuix.kmp.theme.ThemePaletteStyle

/**
 * Light mode uses this grey for background and surfaceDim, so the white cards stand out against
 * it.
 */
private val MiuixLightCanvas = Color(0xFFF7F7F7)

private val MiuixLightCard = Color(0xFFFFFFFF)

// Falls back to TonalSpot when Miuix has no style of the same name.
private fun PaletteStyle.toMiuixPaletteStyle(): ThemePaletteStyle =
    try {
        // valueOf matches the exact enum constant name, case-sensitively, and throws for any other
        // name.
        ThemePaletteStyle.valueOf(name)
    } catch (e: Exception) {
        ThemePaletteStyle.TonalSpot
    }

/**
 * Only SPEC_2025 maps to Spec2025; every other spec version maps to Spec2021.
 */
private fun ColorSpec.SpecVersion.toMiuixColorSpec(): ThemeColorSpec =
    if (this == ColorSpec.SpecVersion.SPEC_2025) ThemeColorSpec.Spec2025 else ThemeColorSpec.Spec2021

/**
 * The when has no else branch, so every ColorMode needs a case here. The Monet variants resolve to
 * the same mode as their plain counterparts, and both system modes follow darkTheme.
 */
private fun miuixColorSchemeMode(colorMode: ColorMode, darkTheme: Boolean): ColorSchemeMode =
    when (colorMode) {
        ColorMode.LIGHT, ColorMode.MONET_LIGHT -> ColorSchemeMode.Light
        ColorMode.DARK, ColorMode.DARK_AMOLED, ColorMode.MONET_DARK -> ColorSchemeMode.Dark
        ColorMode.SYSTEM, ColorMode.MONET_SYSTEM -> if (darkTheme) ColorSchemeMode.Dark else ColorSchemeMode.Light
    }

/**
 * Both the resolved mode and the raw darkTheme flag are passed on. For fixed modes they can
 * disagree with each other only if darkTheme was computed differently from the mode.
 */
private fun miuixControllerFromAppSettings(appSettings: AppSettings, darkTheme: Boolean): ThemeController {
    val mode = miuixColorSchemeMode(appSettings.colorMode, darkTheme)
    // A key colour of 0 means no custom seed colour.
    val keyColor = if (appSettings.keyColor == 0) null else Color(appSettings.keyColor)
    val style = appSettings.paletteStyle.toMiuixPaletteStyle()
    val spec = appSettings.colorSpec.toMiuixColorSpec()
    return ThemeController(
        mode,
        keyColor = keyColor,
        colorSpec = spec,
        paletteStyle = style,
        isDark = darkTheme,
    )
}

/**
 * In light mode, background and surfaceDim become the grey canvas and every other surface role
 * becomes pure white, which flattens the container tones into one card colour.
 */
private fun ColorScheme.withPurerLightSurfaces(): ColorScheme {
    // A scheme that isUiInDarkTheme treats as dark is left unchanged.
    if (isUiInDarkTheme(this)) return this

    return copy(
        background = MiuixLightCanvas,
        surface = MiuixLightCard,
        surfaceDim = MiuixLightCanvas,
        surfaceBright = MiuixLightCard,
        surfaceContainerLowest = MiuixLightCard,
        surfaceContainerLow = MiuixLightCard,
        surfaceContainer = MiuixLightCard,
        surfaceContainerHigh = MiuixLightCard,
        surfaceContainerHighest = MiuixLightCard,
    )
}

/**
 * In dark mode, surface tones come from blending a base colour toward white by increasing
 * fractions. Without OLED black the base is the scheme's background: low is 5%, card 7%, control
 * 9%, high 10% and highest 11%, while raisedCard stays at 0%, equal to the base. With OLED black
 * the base is pure black and every fraction is larger, so the cards stay distinguishable.
 */
private fun ColorScheme.withMiuixDarkSurfaceSeparation(useOledBlack: Boolean): ColorScheme {
    val base = if (useOledBlack) Color.Black else background
    val card = liftSurface(base, if (useOledBlack) 0.10f else 0.07f)
    val raisedCard = liftSurface(base, if (useOledBlack) 0.04f else 0f)
    val control = liftSurface(base, if (useOledBlack) 0.12f else 0.09f)
    val lowContainer = liftSurface(base, 0.05f)
    // With OLED black, surfaceContainerLowest uses the 4% lift instead of pure black.
    val lowest = if (useOledBlack) raisedCard else base
    return copy(
        background = base,
        surface = card,
        surfaceDim = if (useOledBlack) raisedCard else base,
        surfaceBright = control,
        surfaceContainerLowest = lowest,
        surfaceContainerLow = lowContainer,
        surfaceContainer = card,
        surfaceContainerHigh = liftSurface(base, if (useOledBlack) 0.14f else 0.10f),
        surfaceContainerHighest = liftSurface(base, if (useOledBlack) 0.16f else 0.11f),
    )
}

// Blends the colour towards white by the given fraction.
private fun liftSurface(color: Color, fraction: Float): Color =
    lerp(color, Color.White, fraction)

/**
 * Copies Miuix roles onto the default Material 3 scheme of the same brightness, so any role not
 * listed keeps its Material default. Some roles cross names, for example outlineVariant comes from
 * dividerLine and surfaceDim from surfaceContainerHigh. surfaceContainerLow and
 * surfaceContainerLowest are not set here, but both branches in BAVoiceMiuixTheme overwrite them
 * afterwards.
 */
private fun Colors.toMaterial3ColorScheme(isDark: Boolean): ColorScheme {
    val base = if (isDark) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        secondary = secondary,
        onSecondary = onSecondary,
        secondaryContainer = secondaryContainer,
        onSecondaryContainer = onSecondaryContainer,
        tertiary = tertiaryContainer,
        onTertiary = onTertiaryContainer,

        background = background,
        onBackground = onBackground,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = onSurfaceContainerVariant,
        outline = outline,
        outlineVariant = dividerLine,
        error = error,
        onError = onError,
        errorContainer = errorContainer,
        onErrorContainer = onErrorContainer,

        surfaceDim = surfaceContainerHigh,
        surfaceBright = surface,
        surfaceContainer = surfaceContainer,
        surfaceContainerHigh = surfaceContainerHigh,
        surfaceContainerHighest = surfaceContainerHighest,
    )
}

@Composable
fun BAVoiceMiuixTheme(
    appSettings: AppSettings,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val systemDark = isSystemInDarkTheme()
    // The theme is dark for explicitly dark modes, or for system-following modes when the system
    // is dark.
    val darkTheme = appSettings.colorMode.isDark() || (appSettings.colorMode.isSystem() && systemDark)
    // The controller is rebuilt only when darkTheme changes or appSettings stops comparing equal.
    val controller = remember(darkTheme, appSettings) {
        miuixControllerFromAppSettings(appSettings, darkTheme)
    }

    MiuixTheme(
        controller = controller,
        smoothRounding = appSettings.enableSmoothCorner,
    ) {
        // Matches the status and navigation bar icons to the theme.
        LaunchedEffect(darkTheme) {
            // If the context is not an Activity, the system bars are left as they are.
            val window = (context as? Activity)?.window ?: return@LaunchedEffect
            WindowInsetsControllerCompat(window, window.decorView).apply {
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
        MonetColorsProvider.UpdateCss()

        // The default content colour follows Miuix onBackground, so untinted content matches the
        // theme.
        CompositionLocalProvider(
            LocalContentColor provides MiuixTheme.colorScheme.onBackground,
        ) {
            val miuixColors = MiuixTheme.colorScheme
            // The scheme is recomputed only when the Miuix colours, darkTheme or the OLED flag
            // change. Because darkTheme is a Boolean, exactly one of the first two branches
            // applies.
            val m3 = remember(miuixColors, darkTheme, appSettings.useOledBlackBackground) {
                val base = miuixColors.toMaterial3ColorScheme(darkTheme)
                when {
                    !darkTheme -> base.withPurerLightSurfaces()
                    darkTheme -> base.withMiuixDarkSurfaceSeparation(appSettings.useOledBlackBackground)
                    else -> base
                }
            }
            // The palette is keyed on the final adjusted scheme, so it is rebuilt whenever any
            // surface changes.
            val palette = remember(m3) { homePaletteFromScheme(m3) }

            CompositionLocalProvider(LocalHomePalette provides palette) {
                MaterialTheme(
                    colorScheme = m3,
                    typography = Typography,
                ) {
                    SystemBarsAppearance(useDarkTheme = darkTheme)
                    content()
                }
            }
        }
    }
}
