/*
 * Renders one lazy-list row by index: it looks up the ClientVersionDto and gives VersionHistoryRow
 * a click action that writes that item into the shared selected state.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.selbevex.bavoice.data.model.ClientVersionDto

internal class VersionItemContent(
    private val items: List<ClientVersionDto>,
    private val selected: MutableState<ClientVersionDto?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val dto = items[index]
        // Provide a stable click lambda per row, remembered per item
        VersionHistoryRow(dto, remember(dto) { { selected.value = dto } })
    }
}
