package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.ui.qq.QqVoicePathBrowserViewModel

private class QqVoicePathProbeDirectoryWrite(
    private val viewModel: QqVoicePathBrowserViewModel,
) : () -> Unit {
    /**
     * Forwards to the view model with no checks of its own.
     */
    override fun invoke() = viewModel.probeDirectoryWrite()
}
