/*
 * Immutable colour and shape configuration that buildAppSettings produces and that the
 * BAVoiceTheme variants read.
 */
package com.selbevex.bavoice.ui.theme

import com.materialkolor.PaletteStyle
import com.materialkolor.dynamiccolor.ColorSpec

data class AppSettings(
    val colorMode: ColorMode,
    val keyColor: Int,
    val paletteStyle: PaletteStyle,
    val colorSpec: ColorSpec.SpecVersion,
    val enableSmoothCorner: Boolean,
    val useOledBlackBackground: Boolean = false
)
