/*
 * Derives a HomePalette from a Material 3 ColorScheme and exposes it to composables through a
 * composition local. A weighted brightness test on the scheme's background picks one of two
 * branches. Light schemes map every token onto scheme roles. Dark schemes do the same, except for
 * a fixed light image background and a more opaque border. Readers of LocalHomePalette get
 * HomePalette.Light unless a value is provided.
 */
package com.selbevex.bavoice.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * compositionLocalOf tracks reads, so providing a new palette recomposes only the composables that
 * read current.
 */
val LocalHomePalette: ProvidableCompositionLocal<HomePalette> = compositionLocalOf { HomePalette.Light }

// Weighted sum of the background's raw RGB channels, without gamma correction.
fun ColorScheme.isUiInDarkTheme(): Boolean =
    background.red * 0.2126f + background.green * 0.7152f + background.blue * 0.0722f < 0.45f

/**
 * Without JvmName, the extension and this function would both compile to
 * isUiInDarkTheme(ColorScheme) on the JVM and clash.
 */
@JvmName("isUiInDarkThemeOf")
fun isUiInDarkTheme(scheme: ColorScheme): Boolean = scheme.isUiInDarkTheme()

/**
 * The brightness weights sum to 1. A mid-gray background of 0.5 per channel scores 0.5, which is
 * not below 0.45, so it takes the light branch; a black background scores 0 and takes the dark
 * branch.
 */
fun homePaletteFromScheme(scheme: ColorScheme): HomePalette =
    if (!scheme.isUiInDarkTheme()) {
        // Because every field is overridden, copy keeps no Light values here; the card tint and
        // border are translucent versions of scheme roles.
        HomePalette.Light.copy(
            topBarBg = scheme.background,
            bavoiceText = scheme.onSurface,
            announcementFill = scheme.surfaceContainer,
            collegeCardTint = scheme.surfaceContainerHigh.copy(alpha = 0.45f),
            collegeImageBg = scheme.surfaceContainerHighest,
            collegeTitle = scheme.onSurface,
            bodyText = scheme.onSurfaceVariant,
            accentBar = scheme.primary,
            toolbarIconCardBg = scheme.surfaceContainerHighest,
            sheetSurface = scheme.surfaceContainer,
            bannerBorder = scheme.outline.copy(alpha = 0.32f),
        )
    } else {
        // In the dark branch the card tint is the opaque surfaceContainer, and the image
        // background stays a fixed light color whatever the scheme. The border alpha is 0.55 here
        // against 0.32 in the light branch.
        HomePalette(
            topBarBg = scheme.background,
            bavoiceText = scheme.onSurface,
            announcementFill = scheme.surfaceContainer,
            collegeCardTint = scheme.surfaceContainer,
            collegeImageBg = Color(0xFFEFF1F4),
            collegeTitle = scheme.onSurface,
            bodyText = scheme.onSurfaceVariant,
            accentBar = scheme.primary,
            toolbarIconCardBg = scheme.surfaceContainerHighest,
            sheetSurface = scheme.surfaceContainer,
            bannerBorder = scheme.outline.copy(alpha = 0.55f),
        )
    }
