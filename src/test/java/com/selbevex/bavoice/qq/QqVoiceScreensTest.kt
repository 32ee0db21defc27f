/*
 * Drives the QQ voice settings screen and the path browser screen under Robolectric, both on the
 * folder tree built by layOutQqTree. The settings test walks through number detection, switching
 * numbers, saving with validation and choosing Shizuku, and reads each result back from
 * AppPreferences. The browser test moves through the folders and runs the directory, read,
 * overwrite and delete probes on one file. Each click is followed by a wait for a text, so the
 * next click acts on the screen that the previous step produced.
 */
package com.selbevex.bavoice.qq

import android.app.Application
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.ui.qq.QqVoiceSettingsViewModel
import com.selbevex.bavoice.ui.screens.QqVoicePathBrowserScreen
import com.selbevex.bavoice.ui.screens.QqVoiceSettingsScreen
import com.selbevex.bavoice.waitForText
import com.selbevex.bavoice.waitUntilIdleAnd
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so that the lazy lists compose every row (rows off screen have no nodes). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class QqVoiceScreensTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun settingsPicksADetectedNumberSavesAValidOneRefusesABadOneAndShizukuIsNotRunning() {
        // Two numbers give the detected list a second entry to switch to; layOutQqTree also grants
        // the all-files access that direct mode needs.
        layOutQqTree("12345678", "87654321")
        // Only a package under Shizuku's name is installed in the shadow package manager, with no
        // service behind it; the last step expects the not-running message.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "moe.shizuku.privileged.api" })
        val prefs = AppPreferences(app)
        val vm = QqVoiceSettingsViewModel(app)
        compose.setContent { QqVoiceSettingsScreen(onBack = {}, viewModel = vm) }

        // With direct access ready, opening the page detects the numbers and fills in the first.
        compose.waitForText("检测到的 QQ 号")
        // Detection fills in the first number, so the saved uin is read only after the view model
        // is no longer busy.
        compose.waitUntilIdleAnd { !vm.state.value.isBusy }
        assertEquals("12345678", prefs.qqVoiceUin)
        compose.onNodeWithText("87654321").performClick()
        compose.waitForText("已切换 QQ 号")
        assertEquals("87654321", prefs.qqVoiceUin)

        // Four digits is one short of the five the format check needs, so saving must be refused
        // and the stored number must stay 87654321.
        compose.onNode(hasSetTextAction()).performTextReplacement("1234")
        compose.onNodeWithText("保存").performClick()
        compose.waitForText("请输入有效的 QQ 号（5–12 位数字）")
        assertEquals("87654321", prefs.qqVoiceUin)
        compose.onNode(hasSetTextAction()).performTextReplacement("12345678")
        compose.onNodeWithText("保存").performClick()
        compose.waitForText("已保存 QQ 号")
        assertEquals("12345678", prefs.qqVoiceUin)

        // The Shizuku choice is expected to be stored even though Shizuku reports that it is not
        // running.
        compose.onNodeWithText("Shizuku").performClick()
        compose.waitForText("Shizuku 未运行")
        assertEquals(QqVoiceAccessMode.Shizuku, prefs.qqVoiceAccessMode)
    }

    @Test
    fun pathBrowserListsOpensGoesUpAndItsProbesReport() {
        // The returned MobileQQ root is kept so the deleted file can be checked on disk at the
        // end.
        val root = layOutQqTree("12345678")
        compose.setContent { QqVoicePathBrowserScreen(onBack = {}) }
        // The zero-width path only works on a phone, so browse by the plain path.
        compose.onNodeWithText("普通路径").performClick()
        // Seeing notes shows that the listing starts at the MobileQQ root.
        compose.waitForText("notes")
        compose.onNodeWithText("12345678").performClick()
        compose.waitForText("ptt")
        compose.onNodeWithText("上一级").performClick()
        compose.waitForText("notes")
        compose.onNodeWithText("测试建目录").performClick()
        compose.waitForText("可在此目录新建文件夹")

        compose.onNodeWithText("12345678").performClick()
        compose.waitForText("ptt")
        compose.onNodeWithText("ptt").performClick()
        compose.waitForText("old.slk")
        // Each probe selects old.slk again first. The file holds old, 3 bytes, so read and
        // overwrite both report 3 bytes. Delete comes last because it removes the file.
        for ((probe, result) in listOf("测试读取" to "读取成功：3 字节", "测试覆盖" to "覆盖成功：3 字节", "测试删除" to "已删除：old.slk")) {
            compose.onNodeWithText("old.slk").performClick()
            compose.onNodeWithText(probe).performClick()
            compose.waitForText(result)
        }
        // Checks that the delete probe reached the file system, not just the list.
        assertFalse(File(root, "12345678/ptt/old.slk").exists())
    }
}
