/*
 * Drives AppVersionScreen with a real AppVersionViewModel against the in-process test server. It
 * seeds thirteen versions, waits for the latest and installed versions to show, scrolls the
 * history to load its second page, and opens one entry's detail dialog. The server is started
 * before composition and stopped in finally, so a failed wait or assertion does not leave it
 * running.
 */
package com.selbevex.bavoice.version

import android.app.Application
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.ui.screens.AppVersionScreen
import com.selbevex.bavoice.ui.version.AppVersionViewModel
import com.selbevex.bavoice.waitForText
import com.selbevex.bavoice.waitUntilIdleAnd
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppVersionScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun currentAndLatestVersionAndHistoryPagesWithADetailDialog() {
        val server = startTestServer(app)
        // Two sample versions plus eleven more: the history spans two pages of ten.
        (3L..13L).forEach { server.addVersion("1.$it.0", it, "第 $it 版。") }
        try {
            val vm = AppVersionViewModel(app)
            compose.setContent { AppVersionScreen(onBack = {}, viewModel = vm) }
            // The line for code 13 can only come from the versions seeded above, so seeing it
            // shows the screen reached the server.
            compose.waitForText("1.13.0  版本号：13")
            // The installed app is the stand-in's first version.
            compose.onNodeWithText("1.0.0  版本号：1").assertExists()
            // Ten of the thirteen versions arrive first, matching the history's page size of ten.
            compose.waitUntilIdleAnd { vm.state.value.items.size == 10 }
            // Scrolling to 1.4.0 is expected to load the remaining three entries, so the item
            // count rises from 10 to 13.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("1.4.0"))
            compose.waitUntilIdleAnd { vm.state.value.items.size == 13 }
            // 1.0.0 is only reachable after the second page loaded. Clicking it must open the
            // dialog that shows the 更新内容 heading.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("1.0.0"))
            compose.onNodeWithText("1.0.0").performClick()
            compose.onNodeWithText("更新内容").assertExists()
        } finally {
            server.stop()
        }
    }
}
