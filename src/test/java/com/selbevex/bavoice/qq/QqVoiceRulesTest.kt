/*
 * Checks the QQ voice rules without any screen: the uin format check, the access-mode
 * recommendation and the replacer that overwrites a voice note. Each test builds QQ's folder tree
 * with layOutQqTree and switches the all-files app op with grantAllFilesAccess. The order of those
 * calls inside a test decides what the code under test finds, so a step that grants or revokes
 * access changes the result of every call after it.
 */
package com.selbevex.bavoice.qq

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QqVoiceRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aQqNumberHasFiveToTwelveDigits() {
        // Both bounds are tested from each side: 5 and 12 digits pass, 4 and 13 fail, and a letter
        // fails even at a valid length.
        assertTrue(QqVoicePaths.looksLikeQqUin("12345"))
        assertTrue(QqVoicePaths.looksLikeQqUin("123456789012"))
        assertFalse(QqVoicePaths.looksLikeQqUin("1234"))
        assertFalse(QqVoicePaths.looksLikeQqUin("1234567890123"))
        assertFalse(QqVoicePaths.looksLikeQqUin("12345a"))
    }

    @Test
    fun recommenderPrefersDirectAccessWhenQqsFolderIsThereElseShizuku() {
        // With no tree and no all-files access, the recommender is expected to fall back to
        // Shizuku with its start-and-grant hint.
        grantAllFilesAccess(false)
        val noQq = QqVoiceAccessRecommender.recommend(app, "12345678")
        assertEquals(QqVoiceAccessMode.Shizuku, noQq.mode)
        assertEquals("请先启动 Shizuku 并授予权限。", noQq.detail)

        layOutQqTree("12345678")
        assertEquals("已就绪，可直接使用。", QqVoiceAccessRecommender.recommend(app, "12345678").detail)
        // Revoking access while the tree stays in place is expected to give Saf mode with a
        // permission hint, so the folder alone does not make direct mode ready.
        grantAllFilesAccess(false)
        val noPermission = QqVoiceAccessRecommender.recommend(app, "12345678")
        assertEquals(QqVoiceAccessMode.Saf, noPermission.mode)
        assertEquals("请先开启全部存储权限。", noPermission.detail)
    }

    @Test
    fun replacerWritesOverTheNewestVoiceOnlyAndNamesWhatIsMissing() {
        val prefs = com.selbevex.bavoice.data.AppPreferences(app)
        val replacer = QqVoiceReplacer(app)
        val src = File(app.cacheDir, "line.wav").apply { writeText("voice") }
        // With no uin set and the feature off, the failure message points the user to the QQ voice
        // settings.
        assertEquals("请先在设置 → QQ 语音 中开启并填写 QQ 号", replacer.replaceLatestWithSource(src).exceptionOrNull()?.message)

        layOutQqTree("12345678")
        prefs.qqVoiceUin = "12345678"
        prefs.qqVoiceReplaceEnabled = true
        // layOutQqTree gives old.slk the time 1_000_000 and sub/new.slk the time 2_000_000, so the
        // newer file, found one folder down, is the expected target.
        assertEquals("new.slk", replacer.replaceLatestWithSource(src).getOrThrow())
        val ptt = File(QqVoicePaths.pttDirectory("12345678"))
        assertEquals("voice", File(ptt, "sub/new.slk").readText())
        // The older note keeps its text, which shows that only the newest file is written.
        assertEquals("old", File(ptt, "old.slk").readText())

        grantAllFilesAccess(false)
        // Once access is revoked, readinessError is expected to return the same text as the
        // write-access hint.
        assertEquals(QqVoiceZwspFileAccess.writeAccessHint(), replacer.readinessError())
    }
}
