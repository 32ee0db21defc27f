package com.selbevex.bavoice.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.network.OkHttpProvider
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.seedSample
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResourcePackDownloadManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = LocalServer().start().seedSample()

    @After
    fun tearDown() = server.stop()

    @Test
    fun storePackDownloadCompletesAsUsableZip() {
        System.setProperty(OkHttpProvider.SERVER_PROPERTY, server.baseUrl)
        AppPreferences(context).accessToken = "t"
        server.clientTokens += "t"
        val pack = server.packs.first()
        val manager = ResourcePackDownloadManager.getInstance(context)
        manager.startDownload(packId = pack.id, packName = pack.name, fallbackBaseName = pack.name)
        val deadline = System.currentTimeMillis() + 10_000
        var task = manager.taskForPack(pack.id)
        while (task?.phase != ResourcePackDownloadPhase.Completed && System.currentTimeMillis() < deadline) {
            assertTrue(task?.errorMessage.orEmpty(), task?.phase != ResourcePackDownloadPhase.Failed)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            task = manager.taskForPack(pack.id)
        }
        val file = task!!.finalFile!!
        assertEquals(pack.zip.size.toLong(), file.length())
        assertTrue(manager.isUsableStorePackageZip(file))
        assertEquals(file, manager.findBestCompletedZipForPack(pack.id))
    }
}
