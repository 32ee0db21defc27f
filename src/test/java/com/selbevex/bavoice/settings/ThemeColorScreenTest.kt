/*
 * Picks a preset key colour and the dark mode on the theme colour screen and checks that both are
 * stored in AppPreferences. The style is set to Standard first, because the screen shows only a
 * note under Miuix. The swatch row is reached through its horizontal scroll range.
 */
package com.selbevex.bavoice.settings

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AppColorPreset
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.AppThemeMode
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.ui.screens.ThemeColorSettingsScreen
import com.selbevex.bavoice.ui.theme.keyColorOptions
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeColorScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aPresetKeyColourAndTheColourModeAreStored() {
        // Miuix is the default style, where the screen shows only a note.
        AppPreferences(app).uiStyle = AppUiStyle.Standard
        compose.setContent { ThemeColorSettingsScreen(onBack = {}) }
        // The swatch row is the one horizontal scroller: swatch 0 is the dynamic colour, 1 the first preset.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .onChildren()[1].performClick()
        val prefs = AppPreferences(app)
        assertEquals(AppColorPreset.Custom, prefs.colorPreset)
        assertEquals(keyColorOptions.first(), prefs.customSeedColorArgb)

        compose.onNodeWithContentDescription("深色").performClick()
        // The dark option is matched by content description, not by text as in the settings test.
        assertEquals(AppThemeMode.Dark, AppPreferences(app).themeMode)
    }
}
