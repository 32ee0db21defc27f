/*
 * Maps the user's theme mode, colour preset, custom seed colour and engine settings to one
 * AppSettings value. The Miuix style takes an early, fixed-palette path. The standard style picks
 * between wallpaper-derived and seed-colour modes.
 */
package com.selbevex.bavoice.ui.theme

import android.os.Build
import androidx.compose.ui.graphics.toArgb

import com.selbevex.bavoice.data.AppColorPreset
import com.selbevex.bavoice.data.AppThemeEngineSettings
import com.selbevex.bavoice.data.AppThemeMode
import com.selbevex.bavoice.data.AppUiStyle
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamiccolor.ColorSpec

fun buildAppSettings(
    themeMode: AppThemeMode,
    colorPreset: AppColorPreset,
    customSeedColorArgb: Int,
    themeEngine: AppThemeEngineSettings,
    uiStyle: AppUiStyle
): AppSettings {
    val useOledBlack = themeEngine.useOledBlackInDark
    // Under Miuix, colorPreset and customSeedColorArgb are ignored. The palette style and colour
    // spec are fixed here rather than taken from themeEngine. Only the smooth-corner and OLED
    // flags still follow the engine settings.
    if (uiStyle == AppUiStyle.Miuix) {
        return AppSettings(
            colorMode = when (themeMode) {
                AppThemeMode.System -> ColorMode.SYSTEM
                AppThemeMode.Light -> ColorMode.LIGHT
                AppThemeMode.Dark -> ColorMode.DARK
            },
            keyColor = 0,
            paletteStyle = PaletteStyle.TonalSpot,
            colorSpec = ColorSpec.SpecVersion.Default,
            enableSmoothCorner = themeEngine.enableSmoothCorner,
            useOledBlackBackground = useOledBlack
        )
    }

    // Following the wallpaper requires API 31 or later. On older devices the FollowWallpaper
    // preset falls through to the non-Monet modes and to the seed colour from presetSeedColor.
    val followWallpaper = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        colorPreset == AppColorPreset.FollowWallpaper

    // For example, Dark with FollowWallpaper on API 33 gives MONET_DARK. The same choice on API 30
    // gives DARK.
    val colorMode = when (themeMode) {
        AppThemeMode.System -> if (followWallpaper) ColorMode.MONET_SYSTEM else ColorMode.SYSTEM
        AppThemeMode.Light -> if (followWallpaper) ColorMode.MONET_LIGHT else ColorMode.LIGHT
        AppThemeMode.Dark -> if (followWallpaper) ColorMode.MONET_DARK else ColorMode.DARK
    }

    // Only the non-wallpaper path supplies a seed colour, converted to a packed ARGB Int. The
    // wallpaper path stores 0.
    val keyColor = if (!followWallpaper) {
        presetSeedColor(colorPreset, customSeedColorArgb).toArgb()
    } else {
        0
    }

    return AppSettings(
        colorMode = colorMode,
        keyColor = keyColor,
        paletteStyle = themeEngine.paletteStyle,
        colorSpec = themeEngine.colorSpec,
        enableSmoothCorner = themeEngine.enableSmoothCorner,
        useOledBlackBackground = useOledBlack
    )
}
