package com.selbevex.bavoice

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.selbevex.bavoice.util.CrashReporter

/** Waits until a node shows exactly [text], in any window. */
internal fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Lets an uncaught "boom" pass through the installed CrashReporter, as a crash of the app would. */
internal fun crashThroughTheReporter(context: Context) {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
    try {
        CrashReporter.install(context)
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(previous)
    }
}
