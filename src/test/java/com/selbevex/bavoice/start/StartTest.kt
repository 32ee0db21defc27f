/*
 * Launches MainActivity under Robolectric against LocalServer seeded with sample data and checks
 * four start-up flows: agreeing on first start and exchanging the client token, continuing offline
 * when the server is down, a forced update dialog that cannot be dismissed, and redrawing when the
 * UI style changes in landscape. startServer records the server for stopServer and points
 * OkHttpProvider.SERVER_PROPERTY at it. Each test sets the preferences it needs before launching.
 */
package com.selbevex.bavoice.start

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.MainActivity
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.network.OkHttpProvider
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.seedSample
import com.selbevex.bavoice.student.forgetTheApplicationOfTheLastTest
import com.selbevex.bavoice.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)
    /**
     * Nullable because not every test starts a server; stopServer skips it when it is null.
     */
    private var server: LocalServer? = null

    @Before
    fun forgetTheLastTestsApplication() = forgetTheApplicationOfTheLastTest()

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun startServer(): LocalServer =
        LocalServer().start().seedSample().also {
            server = it
            System.setProperty(OkHttpProvider.SERVER_PROPERTY, it.baseUrl)
        }

    /**
     * Takes the first node with the label, so a page title that repeats a tab's text does not
     * break the match.
     */
    private fun tab(label: String): SemanticsNodeInteraction = compose.onAllNodes(hasText(label)).onFirst()

    @Test
    fun firstStartAgreesExchangesTheClientTokenAndTheNextStartGoesStraightToMain() {
        val server = startServer()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The 15 s waits leave time for start-up and for the calls to the local server.
            compose.waitForText("用户协议", 15_000)
            compose.onNodeWithText("同意").performClick()
            compose.waitForText("资源", 15_000)
            listOf("学院", "资源", "链接", "我的").forEach { tab(it).assertExists() }
        }
        assertTrue(prefs.agreedUserAgreement)
        // The token saved after agreeing must be one the server issued.
        assertTrue(prefs.accessToken in server.clientTokens)

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("我的", 15_000)
            compose.onNodeWithText("用户协议").assertDoesNotExist()
        }
        // The second launch reuses the stored token, so the server still holds exactly one client
        // token.
        assertEquals(1, server.clientTokens.size)
    }

    @Test
    fun withTheServerDownTheAppCanContinueOffline() {
        // Nothing listens there.
        System.setProperty(OkHttpProvider.SERVER_PROPERTY, "http://127.0.0.1:9")
        // Agreement is preset so the launch skips the agreement page and goes straight to the
        // server check.
        prefs.agreedUserAgreement = true
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("离线继续", 15_000)
            compose.onNodeWithText("网络不可用，可离线使用已下载的资源").assertExists()
            compose.onNodeWithText("离线继续").performClick()
            compose.waitForText("我的", 15_000)
        }
        // Continuing offline must clear the flag that would show the resource loading screen.
        assertFalse(prefs.needsResourceLoadingScreen)
    }

    @Test
    fun aForcedUpdateShowsADialogThatCannotBeDismissed() {
        startServer().forceUpdateRequired = true
        prefs.agreedUserAgreement = true
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("需要更新", 15_000)
            // The dialog has no later button, and a back press leaves it on screen.
            compose.onNodeWithText("稍后").assertDoesNotExist()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("需要更新").assertExists()
        }
    }

    @Test
    @Config(qualifiers = "land")
    fun switchingTheUiStyleInSettingsRedrawsTheOpenPageAndMainInTheOtherStyle() {
        startServer()
        prefs.agreedUserAgreement = true
        prefs.uiStyle = AppUiStyle.Standard
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("我的", 15_000)
            // The standard style in landscape stacks the tabs in a side rail…
            assertEquals(left("学院"), left("我的"), 1f)
            // Left edges equal within 1 dp mean the tabs sit in one column.
            compose.onNodeWithContentDescription("设置").performClick()
            compose.waitForText("界面风格")
            compose.onNodeWithText("界面风格").performClick()
            compose.onAllNodes(hasText("MIUIX") and hasClickAction()).onFirst().performClick()
            // The settings page stays open, redrawn with the Miuix list's own section.
            compose.waitForText("平滑圆角")
            assertEquals(AppUiStyle.Miuix, prefs.uiStyle)
            // Back leaves settings and returns to the main page, now drawn in the Miuix style.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("学院", 15_000)
            // …the Miuix style puts them side by side in the bottom bar.
            assertEquals(top("学院"), top("我的"), 1f)
        }
    }

    /**
     * Bounds in dp of the first node with the label, as chosen by tab.
     */
    private fun left(label: String) = tab(label).getUnclippedBoundsInRoot().left.value
    private fun top(label: String) = tab(label).getUnclippedBoundsInRoot().top.value
}
