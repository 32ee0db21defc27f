/*
 * Before each test, imports a three-line pack built by voicePackZip and registers every wav with
 * ShadowMediaPlayer. settle then moves the main looper's clock forward until a state is reached.
 * The tests cover tap to play and tap to stop, autoplay order, export to shared storage, deletion
 * with navigation back, and the messages for a missing audio file and a broken data.json.
 */
package com.selbevex.bavoice.student

import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.stubserver.voicePackZip
import com.selbevex.bavoice.ui.student.StudentVoiceViewModel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class StudentVoiceViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo = StudentPackageRepository(app)
    private lateinit var dir: File

    @Before
    fun importPack() {
        val zip = File(app.cacheDir, "p.zip").apply { writeBytes(voicePackZip(0x336699, listOf("一", "二", "三"))) }
        repo.importZipIntoLocalPackage(zip, "morningstar", "xiaoyu")
        dir = repo.localPackageDirectory("morningstar", "xiaoyu")
        dir.listFiles()!!.filter { it.name.endsWith(".wav") }.forEach {
            // MediaInfo(300, 0) gives each file a 300 ms duration and no preparation delay, so
            // every line ends after 300 ms of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.absolutePath), ShadowMediaPlayer.MediaInfo(300, 0))
        }
    }

    /**
     * Up to 200 rounds of idleFor(50 ms), about 10 s of looper time. idleFor moves the clock
     * forward, so a 300 ms line ends within about 6 rounds. A miss fails as an assertion.
     */
    private fun settle(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue("condition not reached", done())
    }

    /**
     * Waits until the view model has finished loading the package.
     */
    private fun loaded() = StudentVoiceViewModel(app, "morningstar", "xiaoyu").also { vm -> settle { !vm.state.value.isLoading } }

    @Test
    fun tapPlaysALineAndTapAgainStops() {
        val vm = loaded()
        val line = vm.state.value.config!!.lines!!.first()
        vm.togglePlay(line)
        settle { vm.state.value.playingLineKey == StudentVoiceViewModel.playKeyForLine(line) }
        vm.togglePlay(line)
        // Checked without settle, so the second tap has to clear the key straight away.
        assertNull(vm.state.value.playingLineKey)
    }

    @Test
    fun autoPlayStepsThroughTheLinesInOrder() {
        val vm = loaded()
        val lines = vm.state.value.config!!.lines!!
        val seen = mutableListOf<String>()
        vm.autoPlayAll(lines)
        settle {
            // Each new key is recorded once, in the order it appears. The wait ends when all 3
            // have played and nothing is playing.
            vm.state.value.playingLineKey?.let { if (seen.lastOrNull() != it) seen += it }
            seen.size == 3 && vm.state.value.playingLineKey == null
        }
        assertEquals(lines.map { StudentVoiceViewModel.playKeyForLine(it) }, seen)
    }

    @Test
    fun exportWritesTheAudioFilesToSharedStorage() {
        val vm = loaded()
        vm.exportResourcesToExternalRoot("林小雨")
        settle { vm.state.value.dialogMessage != null }
        // The message starts with the count of exported audio files, 3 here.
        assertTrue(vm.state.value.dialogMessage!!.startsWith("已导出 3 个音频"))
        val out = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "BAvoice/导出资源/林小雨")
        // The name passed to the export becomes the last folder under DCIM.
        assertEquals(setOf("一.wav", "二.wav", "三.wav"), out.list()!!.toSet())
    }

    @Test
    fun deleteRemovesThePackAndGoesBack() {
        val vm = loaded()
        vm.deleteDownloadedResources()
        settle { vm.state.value.navigateBack }
        assertFalse(dir.exists())
    }

    @Test
    fun missingAudioAndBrokenDataJsonGiveTheirMessages() {
        val vm = loaded()
        val line = vm.state.value.config!!.lines!!.first()
        // Deleting the first line's file makes playing it report that file's name.
        File(dir, line.file).delete()
        vm.togglePlay(line)
        settle { vm.state.value.errorMessage != null }
        assertEquals("音频文件不存在：${line.file}", vm.state.value.errorMessage)

        File(dir, "data.json").writeText("{broken")
        // A new view model loads the corrupt data.json and reports the parse message once loading
        // has ended.
        assertEquals("data.json 解析失败", loaded().state.value.errorMessage)
    }
}
