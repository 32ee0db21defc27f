/*
 * Drives the running MainActivity from home into its sub-pages: announcement history, search, a
 * store download that shows up under user import, and a paged student list with local deletion.
 * Before each test a server starts, the agreement is marked accepted, and the optional update
 * prompt is put off to Long.MAX_VALUE, so neither covers home. launchOnHome waits for the first
 * academy row, runs the test's steps and closes the scenario. scrollTo and openRow deal with lists
 * that load late and with rows under the tab bar.
 */
package com.selbevex.bavoice.home

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.MainActivity
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.UserImportLocalStudentStore
import com.selbevex.bavoice.store.resetDownloadManager
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.voicePackZip
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.waitForText
import com.selbevex.bavoice.waitUntilIdleAnd
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pages home leads to, reached from the running app's home page. */
@RunWith(RobolectricTestRunner::class)
class HomeSubPagesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: LocalServer

    @Before
    fun startOnHome() {
        server = startTestServer(app)
        AppPreferences(app).apply {
            agreedUserAgreement = true
            optionalUpdateSnoozeUntilEpochMillis = Long.MAX_VALUE
        }
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Waiting for the idle state after the text lets the page settle before the next action.
     */
    private fun waitForTextAndIdle(text: String) {
        compose.waitForText(text, 15_000)
        compose.waitForIdle()
    }

    /**
     * use closes the scenario even when the block throws.
     */
    private fun launchOnHome(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        waitForTextAndIdle("用户导入")
        block()
    }

    /** Scrolls the page's list until [wanted] is in it, waiting for the list and its next page to load. */
    private fun scrollTo(wanted: String) = compose.waitUntil(15_000) {
        // performScrollToNode throws while the list or the row is not there yet, so it is retried
        // inside waitUntil until it succeeds or 15 s pass.
        runCatching {
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst()
                .performScrollToNode(hasText(wanted))
        }.isSuccess
    }

    /** Opens a row by its click action: a row at the list's bottom edge lies under the floating tab bar. */
    private fun openRow(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun announcementHistoryLoadsMoreAndOpensADetail() {
        // The newest added announcement, 公告10, is the one the home card shows, and tapping it
        // leads on to the history page.
        repeat(11) { server.addAnnouncement("公告$it", "第${it}条公告的内容") }
        launchOnHome {
            waitForTextAndIdle("公告10")
            compose.onNodeWithText("公告10").performClick()
            waitForTextAndIdle("历史公告")
            scrollTo("加载更多")
            compose.onNodeWithText("加载更多").performClick()
            // The oldest announcement is on the second page.
            scrollTo("欢迎使用")
            compose.onNodeWithText("欢迎使用").performClick()
            waitForTextAndIdle("内容")
            // Matched as a substring because the author's name sits inside a longer line.
            compose.onNodeWithText("管理员", substring = true).assertExists()
        }
    }

    @Test
    fun searchFindsAStudentAndOpensItsDownloadOrItsVoicesByDownloadState() {
        launchOnHome {
            // onFirst because more than one node can carry this description.
            compose.onAllNodes(hasContentDescription("搜索")).onFirst().performClick()
            compose.onNode(hasSetTextAction()).performTextInput("青岚")
            waitForTextAndIdle("叶青")
            compose.onNodeWithText("苏晚").assertExists()
            // The query matches by academy: two students of 青岚 show, and one of 晨星学园 does not.
            compose.onNodeWithText("林小雨").assertDoesNotExist()
            compose.onNodeWithText("叶青").performClick()
            // Not on the device yet: the download page fetches the pack and moves on to the voice page.
            compose.waitUntil(15_000) { StudentPackageRepository(app).isPackageDownloaded("qinglan", "yeqing") }
            compose.waitForIdle()
            // Going back returns to the search results.
            compose.onAllNodes(hasContentDescription("返回")).onFirst().performClick()
            waitForTextAndIdle("搜索")
            compose.onNodeWithText("叶青").performClick()
            compose.waitForIdle()
            // The second tap on the now-downloaded student goes straight to its voices, so neither
            // the download page nor search is showing.
            compose.onNodeWithText("资源下载").assertDoesNotExist()
            compose.onNodeWithText("搜索").assertDoesNotExist()
        }
    }

    @Test
    fun aPackDownloadedFromTheStoreIsListedUnderUserimportAndOpensItsVoices() {
        // A fresh download manager, so state from another test cannot affect this download.
        resetDownloadManager()
        launchOnHome {
            // Text plus a click action picks the tab, not other nodes with the same text.
            compose.onNode(hasText("资源") and hasClickAction()).performClick()
            waitForTextAndIdle("晨星语音合集")
            compose.onNodeWithText("晨星语音合集").performClick()
            waitForTextAndIdle("下载")
            compose.onNodeWithText("下载").performClick()
            // The download counts as imported once the user import store has an entry.
            compose.waitUntilIdleAnd(15_000) { UserImportLocalStudentStore.read(app).isNotEmpty() }
            compose.onAllNodes(hasContentDescription("返回")).onFirst().performClick()
            compose.onNode(hasText("学院") and hasClickAction()).performClick()
            waitForTextAndIdle("用户导入")
            openRow("用户导入")
            waitForTextAndIdle("晨星语音合集")
            compose.onNodeWithText("晨星语音合集").performClick()
            waitForTextAndIdle("老师，早上好。")
        }
    }

    @Test
    fun studentListPagesAndDeletesAStudentsLocalResources() {
        server.addAcademy("many", "繁星学院")
        // 45 students, more than the first page of 40, all with voice packs that hold no lines.
        repeat(45) { server.addStudent("many", "s$it", "学生$it", voicePackZip(0x808080, emptyList())) }
        val packages = StudentPackageRepository(app)
        // Only s0 gets a local directory with a file in it, so it is the one the menu deletes.
        packages.localPackageDirectory("many", "s0").apply { mkdirs() }.resolve("data.json").writeText("{}")
        launchOnHome {
            scrollTo("繁星学院")
            openRow("繁星学院")
            waitForTextAndIdle("学生0")
            // The first page holds 40; reaching its end reveals the rest.
            scrollTo("学生39")
            // Lets the next page, requested at the end of the first, load before looking for 学生44.
            compose.waitForIdle()
            scrollTo("学生44")
            // Scrolls back so s0's row comes first and its more-options button is the first match.
            scrollTo("学生0")
            compose.onAllNodes(hasContentDescription("更多选项")).onFirst().performClick()
            compose.onNodeWithText("删除本地资源").performClick()
            compose.waitUntil(15_000) { !packages.isPackageDownloaded("many", "s0") }
        }
        // Deletion removes the whole directory, not only data.json.
        assertFalse(packages.localPackageDirectory("many", "s0").exists())
    }
}
