package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.selbevex.bavoice.data.model.VoiceLineDto
import com.selbevex.bavoice.ui.student.StudentVoiceViewModel

private class StudentVoiceLazyItem(
    private val items: List<VoiceLineDto>,
    private val viewModel: StudentVoiceViewModel,
    private val uiDelegate: State<StudentVoiceUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading through the delegate ties this row's recomposition to UI state changes.
        val ui by uiDelegate
        // A row shows as playing only when the state's key matches this line's key.
        val isPlaying = ui.playingLineKey == StudentVoiceViewModel.playKeyForLine(item)
        // Kept per viewModel and item so the row gets a stable callback.
        val toggle =
            remember(viewModel, item) {
                { viewModel.togglePlay(item) }
            }
        VoiceLineRow(
            item,
            isPlaying,
            toggle,
        )
    }
}
