/*
 * Checks that AuditLogger keeps a JSON-lines log in the "audit" folder of filesDir and honors the
 * retention days set in AppPreferences. setUp binds the audit log to this test's context. The test
 * writes one entry older than the retention, records two new ones, and expects readRecent to
 * return only the new ones, newest first, with their fields intact.
 */
package com.selbevex.bavoice.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.startTheAuditLogOnThisTestsContext
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuditLoggerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = startTheAuditLogOnThisTestsContext(context)

    @Test
    fun recordsNewestFirstAndDropsLinesPastRetention() {
        AppPreferences(context).auditLogRetentionDays = 2
        val file = File(context.filesDir, "audit/operation_audit.jsonl")
        file.parentFile!!.mkdirs()
        // 3 days is 259,200,000 ms back, past the 2-day retention set above.
        val old = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000
        // One old record with "ts" in milliseconds, written as a single line.
        file.writeText("{\"ts\":$old,\"time\":\"x\",\"category\":\"app\",\"action\":\"old\",\"success\":true,\"detail\":\"\"}\n")
        AuditLogger.record("store", "like", success = true, detail = "id=\"1\"\n")
        AuditLogger.record("store", "unlike", success = false)
        val recent = AuditLogger.readRecent()
        // Only the two new records come back, the later "unlike" first; the old line has been
        // dropped.
        assertEquals(listOf("unlike", "like"), recent.map { it.action })
        // The quote and the newline in the detail come back unchanged.
        assertEquals("id=\"1\"\n", recent[1].detail)
        assertEquals(false, recent[0].success)
    }
}
