/*
 * Tests StudentPackageRepository on real files. It downloads a sample pack from the test server
 * and reports progress, and it imports zips built in memory by zip(). It checks that a single top
 * folder is accepted, that a zip without a config is refused while the earlier package stays, that
 * datafrom.json is read as the special layout and gives its own parse message, and that a package
 * directory can be deleted.
 */
package com.selbevex.bavoice.student

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.StudentPackageRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudentPackageRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo = StudentPackageRepository(app)

    @Test
    fun downloadsThePackFromTheStudentsResourceUrlWithProgress() {
        // This test alone needs the server; finally stops it even when an assertion fails.
        val server = startTestServer(app)
        try {
            val progress = mutableListOf<Pair<Long, Long>>()
            // ensurePackage suspends, so runBlocking waits for it. Each progress call records a
            // (done, total) pair.
            val dir = runBlocking { repo.ensurePackage("morningstar", "xiaoyu") { d, t -> progress += d to t } }.getOrThrow()
            val (done, total) = progress.last()
            // The last report must show a known, non-zero total that has been fully received.
            assertTrue(total > 0 && done == total)
            assertTrue(repo.isPackageDownloaded("morningstar", "xiaoyu"))
            val lines = repo.loadVoiceConfig("morningstar", "xiaoyu").getOrThrow().lines.orEmpty()
            assertEquals(3, lines.size)
            assertTrue(lines.all { repo.resolveAudioFile(dir, it.file).isFile })
        } finally {
            server.stop()
        }
    }

    @Test
    fun oneTopFolderIsToleratedAndAZipWithoutConfigIsRefused() {
        // Both entries sit under the top folder "pack/", but the package still counts as
        // downloaded.
        repo.importZipIntoLocalPackage(zip("pack/data.json" to """{"data":[{"id":1,"file":"a.wav","text":"hi"}]}""", "pack/a.wav" to "x"), "Userimport", "p1")
        val dir = repo.localPackageDirectory("Userimport", "p1")
        assertTrue(repo.isPackageDownloaded("Userimport", "p1"))
        // A backslash path in a subfolder still resolves to the imported a.wav.
        assertTrue(repo.resolveAudioFile(dir, "sub\\a.wav").isFile)

        // No data.json, so the import fails, while the earlier p1 package stays downloaded.
        val refused = runCatching { repo.importZipIntoLocalPackage(zip("a.wav" to "x"), "Userimport", "p1") }
        assertTrue(refused.isFailure)
        assertTrue(repo.isPackageDownloaded("Userimport", "p1"))
    }

    @Test
    fun datafromJsonIsTheSpecialLayoutAndBrokenJsonGivesItsMessage() {
        repo.importZipIntoLocalPackage(
            zip("datafrom.json" to """{"data":[{"name":"大厅","text":"","data":[{"id":1,"file":"a.wav","text":"hi"}]}]}""", "a.wav" to "x"),
            "a", "s",
        )
        assertTrue(repo.hasSpecialVoiceConfig("a", "s"))
        assertEquals("大厅", repo.loadVoiceSpecialConfig("a", "s").getOrThrow().groups!!.single().name)
        // A package holding only datafrom.json has no plain config, and loadVoiceConfig fails with
        // this message.
        assertEquals("missing_data_json", repo.loadVoiceConfig("a", "s").exceptionOrNull()?.message)

        File(repo.localPackageDirectory("a", "s"), "datafrom.json").writeText("{broken")
        // The corrupt file gives this exact message instead of an exception.
        assertEquals("datafrom.json 解析失败", repo.loadVoiceSpecialConfig("a", "s").exceptionOrNull()?.message)
        repo.deleteLocalPackageDirectory("a", "s")
        assertFalse(repo.localPackageDirectory("a", "s").exists())
    }

    /**
     * Writes each name/text pair as a zip entry in memory, then saves the bytes to a temporary
     * file in the cache.
     */
    private fun zip(vararg entries: Pair<String, String>): File {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
        return File.createTempFile("pack", ".zip", app.cacheDir).apply { writeBytes(out.toByteArray()) }
    }
}
