/*
 * Draws one key-color swatch of a lazy list, chosen by its index in items. The stored ARGB int
 * becomes a Color, and the swatch is checked when it equals currentKeyColor. Tapping it writes
 * that color to preferences through applyKeyColorToPrefs and then calls refresh.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.selbevex.bavoice.data.AppPreferences
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamiccolor.ColorSpec

private class ThemeColorItemContent(
    private val items: kotlin.collections.List<Int>,
    private val currentKeyColor: Int,
    private val isDark: Boolean,
    private val colorStyle: PaletteStyle,
    private val colorSpec: ColorSpec.SpecVersion,
    private val prefs: AppPreferences,
    private val refresh: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val raw = items[index]
        val color = Color(raw)
        val checked = currentKeyColor == raw
        // The click lambda is remembered per prefs, raw and refresh, so recomposition reuses it
        // until one of those changes.
        ColorButtonMaterial(
            color,
            checked,
            isDark,
            colorStyle,
            colorSpec,
            remember(prefs, raw, refresh) {
                {
                    applyKeyColorToPrefs(prefs, raw)
                    refresh()
                }
            },
        )
    }
}
