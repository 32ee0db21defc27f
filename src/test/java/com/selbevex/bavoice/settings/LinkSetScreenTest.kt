/*
 * Tests the link list and the in-app web page. The first test pages through the link set from the
 * local test server: the view model loads twenty links, scrolling to the end loads the rest, and a
 * tap hands a url and title to the callback. The second test finds the WebView in the composed
 * view tree, simulates a page that asks for a new window, and expects the link to load in the
 * existing WebView.
 */
package com.selbevex.bavoice.settings

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.unit.dp
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.ui.screens.InAppWebPageScreen
import com.selbevex.bavoice.ui.screens.LinkSetScreen
import com.selbevex.bavoice.ui.settings.ClientLinkSetViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkSetScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Runs the main looper until the view model's network result has landed. */
    private fun settleUntil(done: () -> Boolean) {
        // Up to 400 rounds with a 50 ms sleep each, so at least 20 s before the final assertion
        // reports the condition as not reached.
        repeat(400) {
            if (done()) return
            compose.waitForIdle()
            // Robolectric's main looper runs posted work only when idled, so this is where the
            // view model's result is delivered.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue("condition not reached", done())
    }

    @Test
    fun linksLoadMoreOnScrollAndATapOpensTheWebPage() {
        val server = startTestServer(app)
        // Two sample links plus twenty more: the set spans two pages of twenty.
        (1..20).forEach { server.addLink("链接 $it", "https://example.com/l/$it") }
        try {
            val vm = ClientLinkSetViewModel(app)
            var opened: Pair<String, String>? = null
            compose.setContent {
                LinkSetScreen(AppUiStyle.Standard, 0.dp, onOpenWebPage = { url, title -> opened = url to title }, viewModel = vm)
            }
            // Two sample links plus twenty added ones make 22, and the first page holds 20.
            settleUntil { vm.state.value.links.size == 20 }
            // Scrolling to index 19, the last loaded row, is expected to load the next page, so 20
            // + 2 = 22.
            compose.onNode(hasScrollAction()).performScrollToIndex(19)
            settleUntil { vm.state.value.links.size == 22 }
            compose.onNode(hasScrollAction()).performScrollToIndex(21)
            compose.onNodeWithText("链接 20").performClick()
            // The title passed is 链接, not the row's text 链接 20, while the url is the one for link
            // 20.
            assertEquals("https://example.com/l/20" to "链接", opened)
        } finally {
            // Stopped in finally, so the server does not keep running after a failed assertion.
            server.stop()
        }
    }

    /**
     * Depth-first search that returns the first WebView found under this view, or null.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    @Test
    fun aLinkThatOpensANewWindowLoadsInTheWebPageItself() {
        lateinit var root: View
        compose.setContent {
            root = LocalView.current
            InAppWebPageScreen(title = "链接", url = "https://example.com/a", onBack = {})
        }
        compose.waitForIdle()
        // rootView covers the whole window, so the search starts from the top of the view tree.
        val page = root.rootView.findWebView()!!
        val transport = page.WebViewTransport()
        // The transport goes into the message's obj, and onCreateWindow is called as a non-dialog
        // request with a user gesture.
        page.webChromeClient!!.onCreateWindow(page, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport })
        val window = transport.webView!!
        // The new window's client handles the navigation; the assertion expects the url to load in
        // the original page instead.
        window.webViewClient.shouldOverrideUrlLoading(window, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.com/b")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertEquals("https://example.com/b", shadowOf(page).lastLoadedUrl)
    }
}
