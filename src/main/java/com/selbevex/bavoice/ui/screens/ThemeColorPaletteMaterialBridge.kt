/*
 * Converts between the stored theme preferences and a single ColorMode. The stored preferences are
 * the theme mode, the OLED-black flag, the color preset and the custom seed. colorModeFromPrefs
 * reads them, while applyColorModeToPrefs and applyKeyColorToPrefs write picks back. These
 * functions produce or store wallpaper-based (Monet) choices only on API level S (31) and later;
 * below that they fall back to Classic.
 */
package com.selbevex.bavoice.ui.screens

import android.os.Build

import com.selbevex.bavoice.data.AppColorPreset
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.AppThemeMode
import com.selbevex.bavoice.ui.theme.ColorMode

fun colorModeFromPrefs(prefs: AppPreferences): ColorMode {
    // Below S, a stored FollowWallpaper preset counts as not following, so the mode maps to the
    // plain variant.
    val followWallpaper = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        prefs.colorPreset == AppColorPreset.FollowWallpaper
    return when (prefs.themeMode) {
        AppThemeMode.Light ->
            if (followWallpaper) ColorMode.MONET_LIGHT else ColorMode.LIGHT
        // OLED black wins over wallpaper colors: Dark with the flag set gives DARK_AMOLED even
        // when following the wallpaper.
        AppThemeMode.Dark ->
            if (prefs.themeUseOledBlackInDark) ColorMode.DARK_AMOLED
            else if (followWallpaper) ColorMode.MONET_DARK else ColorMode.DARK
        AppThemeMode.System ->
            if (followWallpaper) ColorMode.MONET_SYSTEM else ColorMode.SYSTEM
    }
}

fun applyColorModeToPrefs(prefs: AppPreferences, mode: ColorMode) {
    val monetAllowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    when (mode) {
        // Non-Monet modes turn a FollowWallpaper preset into Classic but leave a Classic or Custom
        // preset unchanged.
        ColorMode.SYSTEM -> {
            prefs.themeMode = AppThemeMode.System
            if (prefs.colorPreset == AppColorPreset.FollowWallpaper) {
                prefs.colorPreset = AppColorPreset.Classic
            }
        }
        ColorMode.LIGHT -> {
            prefs.themeMode = AppThemeMode.Light
            if (prefs.colorPreset == AppColorPreset.FollowWallpaper) {
                prefs.colorPreset = AppColorPreset.Classic
            }
        }
        ColorMode.DARK -> {
            prefs.themeMode = AppThemeMode.Dark
            prefs.themeUseOledBlackInDark = false
            if (prefs.colorPreset == AppColorPreset.FollowWallpaper) {
                prefs.colorPreset = AppColorPreset.Classic
            }
        }
        ColorMode.DARK_AMOLED -> {
            prefs.themeMode = AppThemeMode.Dark
            prefs.themeUseOledBlackInDark = true
            if (prefs.colorPreset == AppColorPreset.FollowWallpaper) {
                prefs.colorPreset = AppColorPreset.Classic
            }
        }
        // Monet modes always overwrite the preset, so a Custom preset is replaced. Below S they
        // store Classic, which colorModeFromPrefs then reads back as the plain mode.
        ColorMode.MONET_SYSTEM -> {
            prefs.themeMode = AppThemeMode.System
            prefs.colorPreset = if (monetAllowed) AppColorPreset.FollowWallpaper else AppColorPreset.Classic
        }
        ColorMode.MONET_LIGHT -> {
            prefs.themeMode = AppThemeMode.Light
            prefs.colorPreset = if (monetAllowed) AppColorPreset.FollowWallpaper else AppColorPreset.Classic
        }
        ColorMode.MONET_DARK -> {
            prefs.themeMode = AppThemeMode.Dark
            prefs.themeUseOledBlackInDark = false
            prefs.colorPreset = if (monetAllowed) AppColorPreset.FollowWallpaper else AppColorPreset.Classic
        }
    }
}

fun applyKeyColorToPrefs(prefs: AppPreferences, argb: Int) {
    val monetAllowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    // A key color of 0 means "no custom seed".
    when {
        // Example: argb 0 on API 31 gives FollowWallpaper and on API 30 gives Classic.
        // customSeedColorArgb is left unchanged in both cases.
        argb == 0 && monetAllowed -> {
            prefs.colorPreset = AppColorPreset.FollowWallpaper
        }
        argb == 0 -> {
            prefs.colorPreset = AppColorPreset.Classic
        }
        else -> {
            prefs.colorPreset = AppColorPreset.Custom
            prefs.customSeedColorArgb = argb
        }
    }
}
