package com.selbevex.bavoice.store

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.data.UserImportAcademy
import com.selbevex.bavoice.data.UserImportLocalStudentStore
import com.selbevex.bavoice.network.OkHttpProvider
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.seedSample
import com.selbevex.bavoice.ui.screens.ResourceStoreScreen
import com.selbevex.bavoice.ui.screens.StudentVoiceScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Page 1 of the app: the store screen against the local server. */
@RunWith(RobolectricTestRunner::class)
class ResourceStoreScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = LocalServer().start().seedSample()
    private val pack = server.packs.first()

    @Before
    fun setUp() {
        System.setProperty(OkHttpProvider.SERVER_PROPERTY, server.baseUrl)
        OkHttpProvider.init(app)
        AppPreferences(app).accessToken = "t"
        server.clientTokens += "t"
        resetDownloadManager()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun downloadedPackIsImportedIntoUserimportAndItsStudentOpens() {
        var student by mutableStateOf<String?>(null)
        compose.setContent {
            student?.let { StudentVoiceScreen(UserImportAcademy.CODE, it, pack.name, onBack = {}) }
                ?: ResourceStoreScreen(AppUiStyle.Miuix, 0.dp, onOpenResourcePackWeb = {}, onOpenResourcePackUpload = {})
        }
        waitForText(pack.name)
        compose.onNodeWithText(pack.name).performClick()
        waitForText("下载")
        compose.onNodeWithText("下载").performClick()
        compose.waitUntil(10_000) { UserImportLocalStudentStore.read(app).isNotEmpty() }
        val entry = UserImportLocalStudentStore.read(app).single()
        assertEquals(pack.id, entry.sourceStorePackId)
        student = entry.code
        waitForText("今天也请多关照。")
    }

    @Test
    fun menuLeadsToUploadAndTheTaskSheet() {
        var opened = ""
        compose.setContent {
            ResourceStoreScreen(AppUiStyle.Standard, 0.dp, onOpenResourcePackWeb = { opened += "make" }, onOpenResourcePackUpload = { opened += "upload" })
        }
        compose.onNodeWithText("更多").performClick()
        compose.onNodeWithText("上传资源包").performClick()
        assertEquals("upload", opened)
        compose.onNodeWithText("更多").performClick()
        compose.onNodeWithText("下载任务").performClick()
        waitForText("暂无下载任务")
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
