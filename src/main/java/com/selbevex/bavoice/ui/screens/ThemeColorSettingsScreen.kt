/*
 * Chooses the theme color settings screen from the stored UI style. In Miuix style it draws a
 * scaffold with a liquid top bar and a scrollable column that holds only a section title and an
 * explanatory note. Any other style hands off entirely to ThemeColorPaletteMaterialScreen, which
 * receives the same back callback. Preferences are created once per Context and reused across
 * recompositions.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import top.yukonga.miuix.kmp.basic.Scaffold

@Composable
fun ThemeColorSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on Context, so recompositions reuse one AppPreferences instead of building a new one
    // each time.
    val prefs = remember(context) { AppPreferences(context) }
    // Only Miuix gets the inline layout; every other style value falls through to the else branch.
    if (prefs.uiStyle == AppUiStyle.Miuix) {
        // The content takes the scaffold padding first and then a 16dp inset, and scrolls inside
        // both, so the insets stay fixed while the text moves.
        Scaffold(
            topBar = {
                AppLiquidTopBar(
                    title = { Text(text = stringResource(R.string.settings_theme_color_screen_title)) },
                    navigationIcon = {
                        AppTopBarBackButton(onClick = onBack, contentDescription = stringResource(R.string.cd_back))
                    },
                )
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    text = stringResource(R.string.settings_theme_color_screen_mode_section),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // This branch shows only text; it offers no controls that change colors.
                Text(
                    text = stringResource(R.string.theme_color_settings_miuix_only_body),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    } else {
        // Non-Miuix styles get the full Material palette screen with the same back handler.
        ThemeColorPaletteMaterialScreen(onBack = onBack)
    }
}
