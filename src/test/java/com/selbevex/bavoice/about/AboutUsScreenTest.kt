package com.selbevex.bavoice.about

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.ui.screens.AboutUsScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutUsScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun rolesAndContactsFromTheServerAndTheGroupNumberCopiesToTheClipboard() {
        val server = startTestServer(app)
        try {
            compose.setContent { AboutUsScreen(onBack = {}) }
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("小林")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("小林").performClick()
            compose.onNodeWithText("负责应用开发。").assertExists()
            compose.onNodeWithText("关闭").performClick()
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("官方交流群"))
            compose.onNodeWithContentDescription("复制群号").performClick()
            val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            assertEquals("123456789", clip?.getItemAt(0)?.text?.toString())
        } finally {
            server.stop()
        }
    }
}
