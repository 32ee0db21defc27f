package com.selbevex.bavoice.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two instances holding the same twelve colors compare equal.
 */
internal data class AuthColors(
    val label: Color,
    val border: Color,
    val focus: Color,
    val error: Color,
    val divider: Color,
    val primaryButton: Color,
    val onPrimaryButton: Color,
    val secondaryButton: Color,
    val bodyText: Color,
    val mutedText: Color,
    val titleText: Color,
    val placeholder: Color
)
