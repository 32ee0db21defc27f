package com.selbevex.bavoice.home

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.voicePackZip
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.ui.screens.AnnouncementHistoryScreen
import com.selbevex.bavoice.ui.screens.StudentListScreen
import com.selbevex.bavoice.ui.screens.StudentSearchScreen
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeSubPagesTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server: LocalServer = startTestServer(app)
    private val packs = StudentPackageRepository(app)

    @After
    fun stop() = server.stop()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun importPack(academy: String, student: String) {
        val zip = File(app.cacheDir, "$student.zip").apply { writeBytes(voicePackZip(0x446688, listOf("你好"))) }
        packs.importZipIntoLocalPackage(zip, academy, student)
    }

    @Test
    fun announcementHistoryPagesAndOpensADetail() {
        repeat(12) { server.addAnnouncement("公告$it", "正文$it") }
        compose.setContent { AnnouncementHistoryScreen(onBack = {}) }
        waitForText("公告11")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多"))
        compose.onNodeWithText("加载更多").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("欢迎使用"))
        compose.onNodeWithText("欢迎使用").performClick()
        compose.onNodeWithText("这里会发布应用的最新公告。").assertExists()
        compose.onNodeWithText("内容").assertExists()
    }

    @Test
    fun searchFindsStudentsAcrossAcademiesAndRoutesByDownloadState() {
        importPack("whitetower", "zhounian")
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "student_search") {
                composable("student_search") { StudentSearchScreen(nav) }
                composable("student_voice/{academy}/{student}/{displayName}") { Text("voice:" + it.arguments?.getString("student")) }
                composable("student_package/{academy}/{student}/{displayName}") { Text("package:" + it.arguments?.getString("student")) }
            }
        }
        waitForText("周念")
        compose.onNode(hasText("搜索学生")).performTextInput("周")
        waitForText("学院：白塔学院")
        compose.onNodeWithText("周念").performClick()
        waitForText("voice:zhounian")
    }

    @Test
    fun studentListShowsPagesAndDeletesLocalResources() {
        server.addAcademy("many", "大学院")
        val zip = voicePackZip(0x446688, listOf("你好"))
        repeat(45) { server.addStudent("many", "s$it", "学生$it", zip) }
        importPack("many", "s0")
        compose.setContent { StudentListScreen("many", onBack = {}, onStudentClick = {}) }
        waitForText("学生0")
        compose.onNode(hasScrollAction()).performScrollToIndex(39)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("学生44"))
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.onAllNodesWithContentDescription("更多选项").onFirst().performClick()
        compose.onNodeWithText("删除本地资源").performClick()
        compose.waitUntil(5_000) { !packs.isPackageDownloaded("many", "s0") }
        assertFalse(packs.localPackageDirectory("many", "s0").exists())
    }
}
