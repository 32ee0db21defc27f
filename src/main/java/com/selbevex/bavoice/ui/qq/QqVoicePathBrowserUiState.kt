/*
 * Holds one immutable snapshot of the voice-file path browser screen, combining location, listing,
 * progress, messages and selection so a whole screen state can be replaced at once.
 */
package com.selbevex.bavoice.ui.qq

import com.selbevex.bavoice.qq.QqPathBrowseMode
import com.selbevex.bavoice.qq.QqVoiceFileEntry

/**
 * Defaults give an idle, empty listing at an empty path in Zwsp mode, with no selection, no
 * messages and upward navigation disabled.
 */
data class QqVoicePathBrowserUiState(
    val currentPath: String = "",
    val browseMode: QqPathBrowseMode = QqPathBrowseMode.Zwsp,
    val entries: List<QqVoiceFileEntry> = emptyList(),
    val shortcuts: List<Pair<String, String>> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val operationResult: String? = null,
    val selectedEntry: QqVoiceFileEntry? = null,
    val canNavigateUp: Boolean = false,
)
