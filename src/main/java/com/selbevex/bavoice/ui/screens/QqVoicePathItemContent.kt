package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbevex.bavoice.qq.QqVoiceFileEntry
import com.selbevex.bavoice.ui.qq.QqVoicePathBrowserViewModel

private class QqVoicePathItemContent(
    private val items: List<QqVoiceFileEntry>,
    private val viewModel: QqVoicePathBrowserViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // The click opens the entry this row was built from.
        PathEntryRow(
            entry = entry,
            onClick = { viewModel.openEntry(entry) },
        )
        // Drawn under every row, the last included, starting 56dp in from the start edge.
        HorizontalDivider(Modifier.padding(start = 56.dp))
    }
}
