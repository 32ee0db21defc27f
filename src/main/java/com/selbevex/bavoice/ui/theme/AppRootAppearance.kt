/*
 * Turns the user's stored appearance choices into AppSettings and wraps the content in
 * BAVoiceTheme. The colour and style inputs go through buildAppSettings. The page scale and font
 * scale factors go straight to BAVoiceTheme.
 */
package com.selbevex.bavoice.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.selbevex.bavoice.data.AppColorPreset
import com.selbevex.bavoice.data.AppThemeEngineSettings
import com.selbevex.bavoice.data.AppThemeMode
import com.selbevex.bavoice.data.AppUiStyle

@Composable
fun AppRootAppearance(
    uiStyle: AppUiStyle,
    themeMode: AppThemeMode,
    colorPreset: AppColorPreset,
    customSeedColorArgb: Int,
    themeEngine: AppThemeEngineSettings,
    themePageScale: Float,
    uiFontScaleFactor: Float,
    content: @Composable () -> Unit
) {
    // The remember keys are exactly the inputs buildAppSettings reads. Changing only the page
    // scale or font scale therefore reuses the cached AppSettings, and only the density in
    // BAVoiceTheme is recomputed.
    val appSettings = remember(uiStyle, themeMode, colorPreset, customSeedColorArgb, themeEngine) {
        buildAppSettings(
            themeMode = themeMode,
            colorPreset = colorPreset,
            customSeedColorArgb = customSeedColorArgb,
            themeEngine = themeEngine,
            uiStyle = uiStyle
        )
    }

    // Scaling is passed on separately and applied as density inside BAVoiceTheme.
    BAVoiceTheme(
        appSettings = appSettings,
        uiStyle = uiStyle,
        themePageScale = themePageScale,
        uiFontScaleFactor = uiFontScaleFactor,
        content = content
    )
}
