/*
 * Renders ResourceStoreScreen under a Compose test rule against a LocalServer filled with sample
 * data. setUp points OkHttpProvider at the server and stores the same client token in both the
 * preferences and the server's clientTokens. One test checks that the Miuix style lists the first
 * pack with its texts. The other opens the Standard style's "更多" menu twice: once to reach the
 * upload callback, once to reach the download task sheet, which shows its empty message.
 */
package com.selbevex.bavoice.store

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.network.OkHttpProvider
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.seedSample
import com.selbevex.bavoice.ui.screens.ResourceStoreScreen
import com.selbevex.bavoice.waitForText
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
    /**
     * Each test instance starts and seeds its own server; tearDown stops it.
     */
    private val server = LocalServer().start().seedSample()
    private val pack = server.packs.first()

    @Before
    fun setUp() {
        // The property is set before init, the same order startTestServer keeps.
        System.setProperty(OkHttpProvider.SERVER_PROPERTY, server.baseUrl)
        OkHttpProvider.init(app)
        AppPreferences(app).accessToken = "t"
        // The token stored on the client is also added to the server's clientTokens.
        server.clientTokens += "t"
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun miuixListShowsThePacksWithTheirCounts() {
        compose.setContent { ResourceStoreScreen(AppUiStyle.Miuix, 0.dp, onOpenResourcePackMake = {}, onOpenResourcePackUpload = {}) }
        // The list loads asynchronously, so the test waits for the pack name before checking the
        // other texts.
        compose.waitForText(pack.name)
        compose.onNodeWithText("白塔特别篇").assertExists()
        compose.onNodeWithText(pack.introduction!!).assertExists()
    }

    @Test
    fun menuLeadsToUploadAndTheTaskSheet() {
        // Each callback appends its own tag, so the assertion shows both which callback ran and
        // how often: "upload" exactly once and "make" never.
        var opened = ""
        compose.setContent {
            ResourceStoreScreen(AppUiStyle.Standard, 0.dp, onOpenResourcePackMake = { opened += "make" }, onOpenResourcePackUpload = { opened += "upload" })
        }
        compose.onNodeWithText("更多").performClick()
        compose.onNodeWithText("上传资源包").performClick()
        assertEquals("upload", opened)
        compose.onNodeWithText("更多").performClick()
        compose.onNodeWithText("下载任务").performClick()
        // Nothing was downloaded in this test, so the task sheet shows its empty text.
        compose.waitForText("暂无下载任务")
    }
}
