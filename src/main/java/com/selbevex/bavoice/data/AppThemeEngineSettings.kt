/*
 * Immutable bundle of the four theme engine options that AppPreferences.readThemeEngineSettings
 * assembles from stored values.
 */
package com.selbevex.bavoice.data

import com.materialkolor.PaletteStyle
import com.materialkolor.dynamiccolor.ColorSpec

data class AppThemeEngineSettings(
    val paletteStyle: PaletteStyle,
    val colorSpec: ColorSpec.SpecVersion,
    val enableSmoothCorner: Boolean,
    val useOledBlackInDark: Boolean,
) {
    companion object {
        /**
         * Matches the defaults AppPreferences returns when no theme keys are stored.
         */
        val Default = AppThemeEngineSettings(
            paletteStyle = PaletteStyle.TonalSpot,
            colorSpec = ColorSpec.SpecVersion.Default,
            enableSmoothCorner = true,
            useOledBlackInDark = false,
        )
    }
}
