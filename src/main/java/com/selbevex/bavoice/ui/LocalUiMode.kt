/*
 * Composition local for the current UI mode, which is Miuix unless a provider sets one.
 */
package com.selbevex.bavoice.ui

import androidx.compose.runtime.staticCompositionLocalOf

val LocalUiMode = staticCompositionLocalOf { UiMode.Miuix }
