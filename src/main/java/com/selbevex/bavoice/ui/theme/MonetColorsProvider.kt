/*
 * Turns the colours of the current MaterialTheme scheme into a CSS :root block of custom
 * properties and keeps the latest text in a volatile field that other threads can read. UpdateCss
 * must run inside a MaterialTheme; each composition reads eleven roles and publishes the block.
 */
package com.selbevex.bavoice.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Holds the current theme colours as CSS custom properties (`--primary: #rrggbb;` …) for web pages.
 */
object MonetColorsProvider {
    @Volatile
    var colorsCss: String = ""
        private set

    @Composable
    fun UpdateCss() {
        val scheme = MaterialTheme.colorScheme
        val roles = listOf(
            "primary" to scheme.primary, "onPrimary" to scheme.onPrimary,
            "secondary" to scheme.secondary, "tertiary" to scheme.tertiary,
            "background" to scheme.background, "onBackground" to scheme.onBackground,
            "surface" to scheme.surface, "onSurface" to scheme.onSurface,
            "surfaceContainer" to scheme.surfaceContainer, "outline" to scheme.outline,
            "error" to scheme.error,
        )
        // SideEffect writes only after the composition commits, so a discarded composition never
        // publishes its colours.
        SideEffect {
            colorsCss = ":root {\n" + roles.joinToString("") { (name, color) -> "  --$name: ${color.toCss()};\n" } + "}"
        }
    }

    /**
     * Masking with 0xFFFFFF drops alpha, so a half-transparent 0x80FF0000 becomes #FF0000.
     */
    private fun Color.toCss(): String = "#%06X".format(toArgb() and 0xFFFFFF)
}
