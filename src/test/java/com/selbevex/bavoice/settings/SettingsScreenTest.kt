/*
 * Changes settings through SettingsScreen and checks that each one is stored in AppPreferences and
 * that the screen follows it. It covers the theme mode, the font scale set through the slider's
 * progress action, and the UI style, after which a section that only the Miuix list has must
 * appear. The style is set to Standard before composing, so the test starts from the Standard
 * list.
 */
package com.selbevex.bavoice.settings

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.AppThemeMode
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.ui.screens.SettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aChangedSettingIsStoredAndTheScreenFollowsIt() {
        val prefs = AppPreferences(app)
        prefs.uiStyle = AppUiStyle.Standard
        compose.setContent { SettingsScreen(onBack = {}) }

        compose.onNodeWithText("主题模式").performClick()
        compose.onNodeWithText("深色").performClick()
        assertEquals(AppThemeMode.Dark, prefs.themeMode)

        // The slider runs over the step indices; the last step is the largest factor.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        // A progress of 5f is step index 5; the test expects it to be the last of
        // FONT_SCALE_STEPS, which holds only if there are six steps, and expects the label 108%.
        assertEquals(AppPreferences.FONT_SCALE_STEPS.last(), prefs.uiFontScaleFactor)
        compose.onNodeWithText("108%").assertExists()

        compose.onNodeWithText("界面风格").performClick()
        // Takes the first clickable node with this text, so the match does not need to be unique.
        compose.onAllNodes(hasText("MIUIX") and hasClickAction()).onFirst().performClick()
        assertEquals(AppUiStyle.Miuix, prefs.uiStyle)
        // The Miuix list shows sections the Standard list lacks.
        compose.onNodeWithText("平滑圆角").assertExists()
    }
}
