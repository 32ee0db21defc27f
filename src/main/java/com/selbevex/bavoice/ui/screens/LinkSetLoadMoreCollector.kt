package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.ui.settings.ClientLinkSetViewModel
import kotlinx.coroutines.flow.FlowCollector

private class LinkSetLoadMoreCollector(
    private val viewModel: ClientLinkSetViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Negative indexes are ignored.
        if (value < 0) return
        val state = viewModel.state.value
        // No load starts while any load is running or no further page exists, so repeated indexes
        // cannot start duplicate loads.
        if (state.links.isEmpty() || !state.hasMore || state.loadingMore || state.loading) return
        // Load the next page once one of the last three items is reached.
        val triggerStart = (state.links.size - 3).coerceAtLeast(0)
        // With 10 links, indexes 7 to 9 trigger; with 2 links, any index does.
        if (value >= triggerStart) viewModel.loadMore()
    }
}
