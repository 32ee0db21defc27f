/*
 * Tests the floating voice overlay. The helper's switch starts and stops
 * FloatingVoiceOverlayService, with its notification and a ComposeView window. The panel goes from
 * academy to student to lines, filters each list with its search field, and toggles playback on a
 * tap. In QQ replace mode a tapped line is written over the newest recording in QQ's voice tree.
 * downloadTwoPacks fetches two packs through the app and registers xiaoyu's wav files with
 * ShadowMediaPlayer, so playback can be prepared under Robolectric. Each panel test releases its
 * controller at the end.
 */
package com.selbevex.bavoice.overlay

import android.app.Application
import android.app.Notification
import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.qq.QqVoicePaths
import com.selbevex.bavoice.qq.layOutQqTree
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FloatingVoiceOverlayTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val packs = StudentPackageRepository(app)

    /** Downloads two packs of 晨星学园 through the app from the local server. */
    private fun downloadTwoPacks() {
        // The server is needed only for the downloads; later steps read the local files.
        val server = startTestServer(app)
        try {
            runBlocking {
                packs.ensurePackage("morningstar", "xiaoyu") { _, _ -> }.getOrThrow()
                packs.ensurePackage("morningstar", "yinuo") { _, _ -> }.getOrThrow()
            }
        } finally {
            server.stop()
        }
        // ShadowMediaPlayer needs media info for every data source it is asked to play: each file
        // gets a 300 ms duration and no preparation delay.
        packs.localPackageDirectory("morningstar", "xiaoyu").walkTopDown().filter { it.extension == "wav" }.forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.absolutePath), ShadowMediaPlayer.MediaInfo(300, 0))
        }
    }

    @Test
    fun theSwitchStartsAForegroundServiceWithItsNotificationAndBubbleAndStopsIt() {
        // With overlay permission granted, the helper goes on to start the service.
        ShadowSettings.setCanDrawOverlays(true)
        FloatingVoiceOverlayHelper.setOverlayEnabled(app, true)
        val intent = shadowOf(app).nextStartedService
        assertEquals(FloatingVoiceOverlayService::class.java.name, intent.component?.className)

        // Builds the service from the recorded intent and runs onCreate, which the test expects to
        // go into the foreground and add the bubble window.
        val service = Robolectric.buildService(FloatingVoiceOverlayService::class.java, intent).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("语音悬浮窗运行中", notification.extras.getString(Notification.EXTRA_TITLE))
        // The shadow window manager lists the views added, so the bubble's ComposeView can be
        // found.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        assertTrue(windows.views.any { it is ComposeView })

        FloatingVoiceOverlayHelper.setOverlayEnabled(app, false)
        assertEquals(FloatingVoiceOverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // onDestroy is called by hand because the recorded stop does not destroy the built
        // service; afterwards no ComposeView may remain.
        service.onDestroy()
        assertTrue(windows.views.none { it is ComposeView })
    }

    @Test
    fun thePanelListsAcademyStudentsAndLinesSearchesAndATapPlaysThenStops() {
        downloadTwoPacks()
        val controller = FloatingVoiceOverlayController(app)
        compose.setContent { FloatingVoiceOverlayContent(controller, onDrag = { _, _ -> }) }
        // Tapping the bubble opens the panel.
        compose.onNodeWithContentDescription("语音悬浮窗").performClick()
        compose.waitForText("晨星学园")
        compose.onNodeWithText("晨星学园").performClick()
        compose.waitForText("陈一诺")
        // "小雨" keeps 林小雨 and hides 陈一诺.
        compose.onNode(hasSetTextAction()).performTextInput("小雨")
        compose.onNodeWithText("陈一诺").assertDoesNotExist()
        compose.onNodeWithText("林小雨").performClick()
        compose.waitForText("老师，早上好。")
        // The same field now filters the opened student's lines.
        compose.onNode(hasSetTextAction()).performTextInput("辛苦")
        compose.onNodeWithText("老师，早上好。").assertDoesNotExist()

        compose.onNodeWithText("辛苦了，休息一下吧。").performClick()
        compose.waitForIdle()
        // The first tap sets playingLineKey, and a second tap on the same line stops playback and
        // clears it.
        assertNotNull(controller.state.value.playingLineKey)
        compose.onNodeWithText("辛苦了，休息一下吧。").performClick()
        compose.waitForIdle()
        assertNull(controller.state.value.playingLineKey)
        controller.release()
    }

    @Test
    fun withQqReplaceOnATapWritesTheLineOverQqsNewestVoice() {
        downloadTwoPacks()
        // The assertions expect this tree to hold an older old.slk and a newer sub/new.slk.
        layOutQqTree("12345678")
        AppPreferences(app).apply {
            qqVoiceUin = "12345678"
            qqVoiceReplaceEnabled = true
            floatingQqVoiceReplaceActive = true
        }
        val controller = FloatingVoiceOverlayController(app)
        compose.setContent { FloatingVoiceOverlayContent(controller, onDrag = { _, _ -> }) }
        // Opens the panel and the search across all students through the controller instead of by
        // taps.
        controller.setExpanded(true)
        controller.openGlobalStudentSearch()
        compose.waitForText("林小雨")
        compose.onNodeWithText("林小雨").performClick()
        compose.waitForText("老师，早上好。")
        compose.onNodeWithText("老师，早上好。").performClick()
        compose.waitForText("已替换最新录音：new.slk，返回 QQ 发送")

        val line = controller.state.value.voices.first { it.text == "老师，早上好。" }
        val audio = packs.resolveAudioFile(packs.localPackageDirectory("morningstar", "xiaoyu"), line.file)
        val ptt = File(QqVoicePaths.pttDirectory("12345678"))
        // The newest recording now holds the line's audio, the older file is untouched, and a
        // replace does not play the line.
        assertTrue(audio.readBytes().contentEquals(File(ptt, "sub/new.slk").readBytes()))
        assertEquals("old", File(ptt, "old.slk").readText())
        assertNull(controller.state.value.playingLineKey)
        controller.release()
    }
}
