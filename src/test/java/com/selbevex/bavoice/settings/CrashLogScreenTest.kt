/*
 * Checks that a crash in the history can be opened and deleted on the crash log screen. A crash is
 * sent through CrashReporter and acknowledged before the screen is composed. The test opens the
 * entry by its exception line, expects the report header, deletes the entry and checks both the
 * empty text and the stored history.
 */
package com.selbevex.bavoice.settings

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.crashThroughTheReporter
import com.selbevex.bavoice.ui.screens.CrashLogScreen
import com.selbevex.bavoice.util.CrashReporter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashLogScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aCrashInTheHistoryCanBeViewedAndDeleted() {
        crashThroughTheReporter(app)
        CrashReporter.acknowledgePendingCrash(app)

        compose.setContent { CrashLogScreen(onBack = {}) }
        compose.onNodeWithText("java.lang.IllegalStateException: boom").performClick()
        // substring is needed because the header is only the start of the full report text.
        compose.onNodeWithText("=== BAVoice Crash Report ===", substring = true).assertExists()
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("暂无崩溃日志").assertExists()
        // Confirms the delete reached CrashReporter's stored history, not only the screen.
        assertEquals(0, CrashReporter.listHistory(app).size)
    }
}
