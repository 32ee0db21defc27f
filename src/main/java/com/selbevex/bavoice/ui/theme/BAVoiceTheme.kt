/*
 * Applies page and font scaling as a replacement Density and publishes the colour mode and UI mode
 * as composition locals. It then renders the content inside either the Miuix or the Material
 * theme, depending on the chosen UI style. The content is wrapped once as movable content, so it
 * is kept when the branch changes.
 */
package com.selbevex.bavoice.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.ui.LocalUiMode
import com.selbevex.bavoice.ui.UiMode

@Composable
fun BAVoiceTheme(
    appSettings: AppSettings,
    uiStyle: AppUiStyle,
    themePageScale: Float,
    uiFontScaleFactor: Float,
    content: @Composable () -> Unit
) {
    val baseDensity = LocalDensity.current
    // Both the base values and the scale factors are multiplied. For example, a base density of
    // 2.75 at page scale 1.2 gives 3.3, and a base font scale of 1.0 at factor 1.1 gives 1.1.
    val scaledDensity = remember(baseDensity, themePageScale, uiFontScaleFactor) {
        Density(
            density = baseDensity.density * themePageScale,
            fontScale = baseDensity.fontScale * uiFontScaleFactor
        )
    }

    // One movable piece for both branches: a style change moves the app's content, with its state
    // and navigation, into the other theme instead of starting it afresh.
    val movableContent = remember(content) { movableContentOf(content) }

    // The locals are provided outside the style branch, so both themes and everything beneath them
    // read the scaled density and the same colour and UI modes.
    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        LocalColorMode provides appSettings.colorMode.value,
        LocalUiMode provides when (uiStyle) {
            AppUiStyle.Miuix -> UiMode.Miuix
            AppUiStyle.Standard -> UiMode.Material
        }
    ) {
        when (uiStyle) {
            AppUiStyle.Miuix -> {
                BAVoiceMiuixTheme(
                    appSettings = appSettings,
                    content = movableContent
                )
            }

            AppUiStyle.Standard -> {
                BAVoiceMaterialTheme(
                    appSettings = appSettings,
                    content = movableContent
                )
            }
        }
    }
}
