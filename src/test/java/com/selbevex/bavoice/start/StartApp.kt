package com.selbevex.bavoice.start

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.selbevex.bavoice.MainActivity
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.seedSample
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start command (README, "Start"), not a test: starts the local server with its sample data,
 * points `bavoice.server` at it, launches the app and MainActivity under Robolectric, lets it
 * settle, taps the texts given in `-Dstart.taps=A,B` one after another, prints the texts on screen
 * and writes a screenshot to `-Dstart.png` (default target/start.png) where Robolectric's native
 * graphics load (x86_64).
 *
 *     mvn test -Dtest=StartApp [-Dstart.taps=同意,资源]
 */
@RunWith(StartApp.Runner::class)
class StartApp {
    class Runner(klass: Class<*>) : RobolectricTestRunner(nativeGraphicsWhereTheyLoad(klass))

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = LocalServer().start().seedSample()
        System.setProperty("bavoice.server", server.baseUrl)
        println("server: ${server.baseUrl}")
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                settle()
                System.getProperty("start.taps").orEmpty().split(',').filter { it.isNotBlank() }.forEach { label ->
                    println("tap: $label")
                    // Only what can be tapped: a page's title can carry the label of its tab.
                    compose.onAllNodes((hasText(label) or hasContentDescription(label)) and hasClickAction())[0].performClick()
                    settle()
                }
                println("── texts on screen ──")
                texts().forEach(::println)
                scenario.onActivity { activity -> screenshot(activity.window) }
            }
        } finally {
            server.stop()
        }
    }

    /** Waits until the texts on screen stay the same for 1.5 s (at most 30 s). */
    private fun settle() {
        var last: List<String>? = null
        var stableSince = System.currentTimeMillis()
        val end = stableSince + 30_000
        while (System.currentTimeMillis() < end) {
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
            val now = texts()
            if (now != last) {
                last = now
                stableSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - stableSince > 1500) {
                return
            }
            Thread.sleep(100)
        }
    }

    /** The texts of every window, top to bottom, leaving out what lies outside it (other pager pages). */
    private fun texts(): List<String> =
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
            val out = mutableListOf<String>()
            collect(root, root.boundsInRoot, out)
            out
        }

    private fun collect(node: SemanticsNode, window: Rect, out: MutableList<String>) {
        if (node.boundsInRoot.overlaps(window)) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        }
        node.children.forEach { collect(it, window, out) }
    }

    private fun screenshot(window: Window) {
        if (!nativeGraphics) {
            println("screenshot: skipped (Robolectric's native graphics load on x86_64 only)")
            return
        }
        val file = File(System.getProperty("start.png") ?: "target/start.png").absoluteFile
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        val failure = runCatching {
            PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
        }.exceptionOrNull()
        if (failure != null || result != PixelCopy.SUCCESS) {
            println("screenshot: skipped (${failure ?: "PixelCopy result $result"})")
            return
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

    companion object {
        private val nativeGraphics = System.getProperty("os.arch") in setOf("amd64", "x86_64")

        private fun nativeGraphicsWhereTheyLoad(klass: Class<*>): Class<*> {
            if (nativeGraphics) System.setProperty("robolectric.graphicsMode", "NATIVE")
            return klass
        }
    }
}
