package com.selbevex.bavoice

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.selbevex.bavoice.util.AuditLogger
import com.selbevex.bavoice.util.CrashReporter

/** Waits until a node shows exactly [text], in any window. */
internal fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Waits until [condition] holds, letting the main looper run between checks: under Robolectric a plain waitUntil
 * doesn't run what a background thread posted to it, such as a view model's coroutine resuming after its I/O.
 */
internal fun ComposeTestRule.waitUntilIdleAnd(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { waitForIdle(); condition() }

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

/** The logger keeps the first context it is given, while each Robolectric test has its own: it takes this one's. */
internal fun startTheAuditLogOnThisTestsContext(context: Context) {
    AuditLogger::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(AuditLogger, null)
    AuditLogger.init(context)
}
