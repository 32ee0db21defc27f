/*
 * Asks the repository to optimize the student's special background and, only when it reports a
 * change, increments backgroundToken in state so observers see a new value.
 */
package com.selbevex.bavoice.ui.student

import kotlinx.coroutines.flow.update

internal class SpecialBackgroundOptimizer(
    private val viewModel: StudentVoiceViewModel,
) {
    suspend fun run() {
        val changed = viewModel.repository.ensureOptimizedSpecialBackground(
            academyCode = viewModel.academyCode,
            studentCode = viewModel.studentCode,
        )
        if (changed) {
            viewModel._state.update { it.copy(backgroundToken = it.backgroundToken + 1) }
        }
    }
}
