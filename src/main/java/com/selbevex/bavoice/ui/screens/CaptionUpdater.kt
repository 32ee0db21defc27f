/*
 * Edit callback that writes each new caption into the shared snapshot list at its fixed index.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CaptionUpdater(
    private val captions: SnapshotStateList<String>,
    private val index: Int
) : (String) -> Unit {
    override fun invoke(caption: String) {
        captions[index] = caption
    }
}
