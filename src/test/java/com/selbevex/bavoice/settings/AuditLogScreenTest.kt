/*
 * Tests the audit log screen against records written through AuditLogger. Each record shows as
 * category · action, and selectable chips filter by status and by network requests. The tests
 * check that the filter hides the other status, that a repository call is logged both when it
 * succeeds and when it fails, and that two identical lines in the log file stay two rows.
 */
package com.selbevex.bavoice.settings

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AnnouncementRepository
import com.selbevex.bavoice.startTheAuditLogOnThisTestsContext
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.ui.screens.AuditLogScreen
import com.selbevex.bavoice.util.AuditLogger
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuditLogScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs before each test, so the records made in the test belong to this test's context.
     */
    @Before
    fun setUp() = startTheAuditLogOnThisTestsContext(app)

    @Test
    fun showsTheRecordsAndFiltersByStatus() {
        AuditLogger.record("network", "fetch_ok", success = true, detail = "url=/a")
        AuditLogger.record("network", "fetch_failed", success = false, detail = "url=/b")

        compose.setContent { AuditLogScreen(onBack = {}) }
        compose.onNodeWithText("network · fetch_ok").assertExists()
        compose.onNodeWithText("network · fetch_failed").assertExists()
        // isSelectable picks the filter chip rather than any other node with the same text.
        compose.onNode(hasText("失败") and isSelectable()).performClick()
        compose.onNodeWithText("network · fetch_ok").assertDoesNotExist()
        compose.onNodeWithText("network · fetch_failed").assertExists()
    }

    @Test
    fun aCallThroughARepositoryIsListedUnderNetworkRequestsAFailedOneToo() {
        val server = startTestServer(app)
        val announcements = AnnouncementRepository(app)
        // The first fetch must succeed, since getOrThrow fails the test otherwise. After the
        // server stops, the second fetch fails and its result is ignored, leaving one success
        // record and one failure record for the same request.
        runBlocking { announcements.fetchLatest().getOrThrow() }
        server.stop()
        runBlocking { announcements.fetchLatest() }

        compose.setContent { AuditLogScreen(onBack = {}) }
        // Narrows the list to network requests, then checks the same GET line under the success
        // filter and under the failure filter.
        compose.onNode(hasText("网络请求") and isSelectable()).performClick()
        compose.onNode(hasText("成功") and isSelectable()).performClick()
        compose.onNodeWithText("network · GET /api/app/announcements/latest").assertExists()
        compose.onNode(hasText("失败") and isSelectable()).performClick()
        compose.onNodeWithText("network · GET /api/app/announcements/latest").assertExists()
    }

    @Test
    fun twoRecordsAlikeInTimeActionAndDetailAreBothListed() {
        AuditLogger.record("network", "GET /same", success = true, detail = "url=/same")
        // Appends a copy of the last JSON line, giving two records that match in time, action and
        // detail; the count of 2 shows that such rows are not merged.
        val log = File(app.filesDir, "audit/operation_audit.jsonl")
        log.appendText(log.readLines().last() + "\n")

        compose.setContent { AuditLogScreen(onBack = {}) }
        assertEquals(2, compose.onAllNodesWithText("network · GET /same").fetchSemanticsNodes().size)
    }
}
