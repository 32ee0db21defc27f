/*
 * Returns a white icon tint for dark theme and black for light.
 */
package com.selbevex.bavoice.ui.theme

import androidx.compose.ui.graphics.Color

fun miuixBinaryIconTint(isDarkTheme: Boolean): Color {
    return if (isDarkTheme) Color.White else Color.Black
}
