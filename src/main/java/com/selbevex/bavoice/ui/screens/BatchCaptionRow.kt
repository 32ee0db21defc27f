/*
 * Renders one numbered row of a batch caption list: a position label, an editable caption field
 * and, when present, the item's filename. The row reads its caption from a shared snapshot list
 * and writes edits back through a remembered CaptionUpdater. So items and captions must be
 * index-aligned, and both need an entry at every row index passed in.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class BatchCaptionRow(
    private val items: List<Triple<*, String, *>>,
    private val captions: SnapshotStateList<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Only the middle element of the triple, the filename, is used; the other two are ignored.
        val (_, filename, _) = items[i]
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Shows the one-based position, so index 0 is labelled "1", right-aligned in a fixed
            // 28 dp column.
            Text(text = "${i + 1}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
                modifier = Modifier.width(28.dp).padding(top = 14.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Reading the snapshot list here makes this row recompose when its caption
                // changes, so typed text appears.
                val s = captions[i]
                // Keyed on the list and index, so one updater instance is kept across
                // recompositions and replaced only when either changes.
                val onValueChange = remember(captions, i) { CaptionUpdater(captions, i) }
                OutlinedTextField(value = s, onValueChange = onValueChange,
                    label = { Text("Caption") },
                    singleLine = false, maxLines = 4,
                    modifier = Modifier.fillMaxWidth())
                // Empty or whitespace-only filenames leave out the filename line entirely.
                if (filename.isNotBlank()) {
                    Text(text = filename,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
