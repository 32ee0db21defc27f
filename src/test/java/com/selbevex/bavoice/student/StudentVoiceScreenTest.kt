/*
 * Tests the loading and voice screens under a Compose test rule. In the first test, a remembered
 * flag swaps StudentPackageLoadingScreen for StudentVoiceScreen once onPackageReady fires, so the
 * download and then the list run inside one composition. The second imports a grouped pack
 * straight from a zip built by voicePackZip and expects every group name and line to be shown.
 */
package com.selbevex.bavoice.student

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.stubserver.voicePackZip
import com.selbevex.bavoice.ui.screens.StudentPackageLoadingScreen
import com.selbevex.bavoice.ui.screens.StudentVoiceScreen
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudentVoiceScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun loadingPageDownloadsThePackThenTheVoicePageListsItsLines() {
        val server = startTestServer(app)
        try {
            compose.setContent {
                // Setting ready in the callback recomposes the content with the voice screen.
                var ready by remember { mutableStateOf(false) }
                if (ready) {
                    StudentVoiceScreen("qinglan", "suwan", "苏晚", onBack = {})
                } else {
                    StudentPackageLoadingScreen("qinglan", "suwan", onPackageReady = { ready = true }, onBack = {})
                }
            }
            // Polls the semantics tree for up to 10 s. Fetching the nodes returns empty instead of
            // throwing while the text is still absent.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("今天也请多关照。")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("老师，早上好。").assertExists()
        } finally {
            server.stop()
        }
    }

    @Test
    fun specialPackShowsItsGroups() {
        val zip = File(app.cacheDir, "s.zip").apply {
            // An empty line list plus two named groups gives the pack that the test expects to
            // show groups.
            writeBytes(voicePackZip(0x888888, emptyList(), mapOf("大厅" to listOf("欢迎回来。"), "战斗" to listOf("出发！"))))
        }
        // Imported directly, so no server is needed.
        StudentPackageRepository(app).importZipIntoLocalPackage(zip, "whitetower", "xinghe")
        compose.setContent { StudentVoiceScreen("whitetower", "xinghe", "许星河", onBack = {}) }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("出发！")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("大厅").assertExists()
        compose.onNodeWithText("战斗").assertExists()
        compose.onNodeWithText("欢迎回来。").assertExists()
    }
}
