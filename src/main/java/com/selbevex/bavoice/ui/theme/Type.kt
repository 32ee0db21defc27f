/*
 * Defines the app typography by overriding only the large body style; the other styles keep the
 * Material defaults.
 */
package com.selbevex.bavoice.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 16sp text with a 24sp line height gives a line spacing ratio of 1.5.
 */
val Typography: Typography = Typography(
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        letterSpacing = 0.5.sp,
        lineHeight = 24.sp
    )
)
