/*
 * Wraps releasePlayerInternal as a no-argument function object for callers needing a lambda.
 */
package com.selbevex.bavoice.ui.student

internal class ReleasePlayerAction(private val viewModel: StudentVoiceViewModel) : (() -> Unit) {
    override operator fun invoke() {
        viewModel.releasePlayerInternal()
    }
}
