/*
 * Drives ResourcePackDownloadManager against a local server. One test downloads a store pack to a
 * complete, usable zip. The other seeds a half-written partial file, so the manager finds a paused
 * task when it starts, and then resumes it twice. setUp resets the process-wide manager and
 * registers the client token "t" with both prefs and the server, so requests pass without an
 * exchange. awaitPhase polls the task while running the main looper, because the manager's updates
 * are posted there.
 */
package com.selbevex.bavoice.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.network.OkHttpProvider
import com.selbevex.bavoice.store.resetDownloadManager
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.seedSample
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResourcePackDownloadManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Starts at construction, and JUnit builds a new instance for each test, so each test gets its
     * own server, which tearDown stops.
     */
    private val server = LocalServer().start().seedSample()

    /** The manager is one per process and reads its store at start: each test starts one on its own context. */
    @Before
    fun setUp() {
        resetDownloadManager()
        System.setProperty(OkHttpProvider.SERVER_PROPERTY, server.baseUrl)
        AppPreferences(context).accessToken = "t"
        server.clientTokens += "t"
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each time, and fails at once with
     * the task's error message if it reaches Failed. At the deadline it returns whatever task is
     * there, so a timeout shows up as a failure in the caller's next check.
     */
    private fun awaitPhase(manager: ResourcePackDownloadManager, packId: Int, phase: ResourcePackDownloadPhase): ResourcePackDownloadTask {
        val deadline = System.currentTimeMillis() + 10_000
        var task = manager.taskForPack(packId)
        while (task?.phase != phase && System.currentTimeMillis() < deadline) {
            assertTrue(task?.errorMessage.orEmpty(), task?.phase != ResourcePackDownloadPhase.Failed)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            task = manager.taskForPack(packId)
        }
        return task!!
    }

    @Test
    fun storePackDownloadCompletesAsUsableZip() {
        val pack = server.packs.first()
        val manager = ResourcePackDownloadManager.getInstance(context)
        manager.startDownload(packId = pack.id, packName = pack.name, fallbackBaseName = pack.name)
        val file = awaitPhase(manager, pack.id, ResourcePackDownloadPhase.Completed).finalFile!!
        // The completed file must be exactly as long as the zip the server serves.
        assertEquals(pack.zip.size.toLong(), file.length())
        assertTrue(manager.isUsableStorePackageZip(file))
        assertEquals(file, manager.findBestCompletedZipForPack(pack.id))
    }

    @Test
    fun aPausedDownloadResumedTwiceAtOnceEndsAsTheSameZip() {
        val pack = server.packs.first()
        val store = File(context.getExternalFilesDir(null) ?: context.filesDir, "resource_store").apply { mkdirs() }
        // Writes the first half of the pack's bytes (500 of a 1000-byte zip) under the name the
        // manager looks for in its store directory, before the manager is created.
        File(store, "partial_${pack.id}.part").writeBytes(pack.zip.copyOf(pack.zip.size / 2))
        val manager = ResourcePackDownloadManager.getInstance(context)
        val paused = awaitPhase(manager, pack.id, ResourcePackDownloadPhase.Paused)
        // Two resumes in a row: the finished file must still match the served zip byte for byte,
        // with no part written twice.
        manager.resumeTask(paused.taskId)
        manager.resumeTask(paused.taskId)
        val file = awaitPhase(manager, pack.id, ResourcePackDownloadPhase.Completed).finalFile!!
        assertArrayEquals(pack.zip, file.readBytes())
    }
}
