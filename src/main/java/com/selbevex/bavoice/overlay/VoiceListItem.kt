package com.selbevex.bavoice.overlay

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selbevex.bavoice.data.model.VoiceLineDto

@Composable
internal fun LazyItemScope.VoiceListItem(
    index: Int,
    items: List<VoiceLineDto>,
    state: FloatingOverlayUiState,
    onTogglePlay: (VoiceLineDto) -> Unit,
) {
    val line = items[index]
    // A row counts as playing only when its key equals the engine's key, so lines sharing one
    // audio file light up together.
    VoiceLineRow(
        line = line,
        isPlaying = state.playingLineKey == VoicePlaybackEngine.playKeyForLine(line),
        qqReplaceActive = state.qqReplaceActive,
        onTogglePlay = { onTogglePlay(line) },
    )
}
