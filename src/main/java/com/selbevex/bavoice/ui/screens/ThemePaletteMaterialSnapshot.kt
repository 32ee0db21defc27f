/*
 * Gathers the theme palette preferences into one data class, so two readings can be compared with
 * equals. The factory reads the theme engine settings once and derives the key color through
 * buildAppSettings. It then copies the color mode, palette style, color spec, predictive back flag
 * and page scale beside that key color.
 */
package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.ui.theme.ColorMode
import com.selbevex.bavoice.ui.theme.buildAppSettings
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamiccolor.ColorSpec

/** 主题配色相关偏好的可比快照。 */
data class ThemePaletteMaterialSnapshot(
    val keyColor: Int,
    val currentColorMode: ColorMode,
    val currentPaletteStyle: PaletteStyle,
    val currentColorSpec: ColorSpec.SpecVersion,
    val enablePredictiveBack: Boolean,
    val pageScale: Float,
) {
    companion object {
        fun from(prefs: AppPreferences): ThemePaletteMaterialSnapshot {
            // Read once and shared by the key color derivation and the palette fields, so both
            // come from the same reading.
            val themeEngine = prefs.readThemeEngineSettings()
            // The stored UI style is not passed here; Standard is used whatever the user chose.
            val appSettings = buildAppSettings(
                themeMode = prefs.themeMode,
                colorPreset = prefs.colorPreset,
                customSeedColorArgb = prefs.customSeedColorArgb,
                themeEngine = themeEngine,
                uiStyle = AppUiStyle.Standard,
            )
            return ThemePaletteMaterialSnapshot(
                keyColor = appSettings.keyColor,
                currentColorMode = colorModeFromPrefs(prefs),
                currentPaletteStyle = themeEngine.paletteStyle,
                currentColorSpec = themeEngine.colorSpec,
                enablePredictiveBack = prefs.enablePredictiveBack,
                pageScale = prefs.themePageScale,
            )
        }
    }
}
