package com.selbevex.bavoice

import androidx.compose.runtime.Composable
import com.selbevex.bavoice.ui.components.CrashReportDialog
import com.selbevex.bavoice.ui.navigation.AppNavHost

/** The app's root: the navigation graph, with the crash recorded on the last run offered over it. */
@Composable
fun App() {
    AppNavHost()
    CrashReportDialog()
}
