/*
 * Holds the default font scale factor and maps each color preset to the seed color used for
 * theming.
 */
package com.selbevex.bavoice.ui.theme

import com.selbevex.bavoice.data.AppColorPreset

const val DefaultUiFontScaleFactor = 0.88f

/**
 * Each preset returns a fixed color except Custom, which wraps the caller's ARGB value as given;
 * customSeedArgb is ignored for every other preset.
 */
fun presetSeedColor(preset: AppColorPreset, customSeedArgb: Int): androidx.compose.ui.graphics.Color {
    return when (preset) {
        AppColorPreset.Classic -> androidx.compose.ui.graphics.Color(0xFF0053DA)
        AppColorPreset.FollowWallpaper -> androidx.compose.ui.graphics.Color(0xFF0D84FF)
        AppColorPreset.Purple -> androidx.compose.ui.graphics.Color(0xFF6650A4)
        AppColorPreset.Blue -> androidx.compose.ui.graphics.Color(0xFF2563EB)
        AppColorPreset.Green -> androidx.compose.ui.graphics.Color(0xFF16A34A)
        AppColorPreset.Orange -> androidx.compose.ui.graphics.Color(0xFFEA580C)
        AppColorPreset.Pink -> androidx.compose.ui.graphics.Color(0xFFDB2777)
        AppColorPreset.Custom -> androidx.compose.ui.graphics.Color(customSeedArgb)
    }
}
