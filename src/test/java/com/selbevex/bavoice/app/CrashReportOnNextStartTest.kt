/*
 * Checks that a crash recorded in one run is offered as a dialog when MainActivity next starts,
 * and that dismissing the dialog also clears the record CrashReporter keeps. The crash is recorded
 * before the launch because the test looks for the dialog right at start.
 */
package com.selbevex.bavoice.app

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.MainActivity
import com.selbevex.bavoice.crashThroughTheReporter
import com.selbevex.bavoice.network.OkHttpProvider
import com.selbevex.bavoice.util.CrashReporter
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportOnNextStartTest {
    /**
     * An empty rule, because the test launches the activity itself through ActivityScenario and
     * the rule only finds nodes in it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aCrashOfTheLastRunIsOfferedOnTheNextStartAndCanBeDismissed() {
        // Nothing listens there: no request of this start leaves the machine.
        System.setProperty(OkHttpProvider.SERVER_PROPERTY, "http://127.0.0.1:9")
        crashThroughTheReporter(app)

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("应用崩溃").assertExists()
            // Dismissing has two effects the test checks in turn: the dialog goes away, and
            // hasPendingCrash turns false, so a later start would offer nothing.
            compose.onNodeWithText("忽略").performClick()
            compose.onNodeWithText("应用崩溃").assertDoesNotExist()
            assertFalse(CrashReporter.hasPendingCrash(app))
        }
    }
}
