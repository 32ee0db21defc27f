/*
 * Robolectric UI test of the About screen, run against a local test server. It waits for a member
 * name loaded from the server, then opens and closes that member's detail. Next it scrolls to the
 * group section and checks two results: the text copied to the clipboard and the VIEW intent the
 * join button starts.
 */
package com.selbevex.bavoice.about

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.ui.screens.AboutUsScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutUsScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun rolesAndContactsFromTheServerTheGroupNumberCopiesToTheClipboardAndJoiningOpensTheGroup() {
        // Stopped in finally, so a failed assertion does not leave the server running for later
        // tests.
        val server = startTestServer(app)
        try {
            compose.setContent { AboutUsScreen(onBack = {}) }
            // The name appears only after the screen's request to the server completes, and the
            // wait allows up to 10 seconds.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("小林")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("小林").performClick()
            compose.onNodeWithText("负责应用开发。").assertExists()
            compose.onNodeWithText("关闭").performClick()
            // The group section lies below the first screen, so it is scrolled into view before
            // its buttons are tapped.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("官方交流群"))
            compose.onNodeWithContentDescription("复制群号").performClick()
            // Robolectric's clipboard keeps what the copy button stored, so the first item is read
            // back directly.
            val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            assertEquals("123456789", clip?.getItemAt(0)?.text?.toString())
            compose.onNodeWithContentDescription("加入 QQ 群").performClick()
            // Under Robolectric, nextStartedActivity returns the intent the button started instead
            // of launching anything. Its data carries the same group number that was copied.
            val join = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, join.action)
            assertEquals("https://example.com/bavoice/qq-group/123456789", join.dataString)
        } finally {
            server.stop()
        }
    }
}
