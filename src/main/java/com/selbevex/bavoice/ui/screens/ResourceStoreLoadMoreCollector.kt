package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.ui.store.ResourceStoreUiState
import com.selbevex.bavoice.ui.store.ResourceStoreViewModel
import kotlinx.coroutines.flow.FlowCollector

/** 滚动接近列表末尾时触发加载更多 */
internal class ResourceStoreLoadMoreCollector(

    private val viewModel: ResourceStoreViewModel

) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {

        // Negative index values are ignored.
        if (value < 0) return

        val s: ResourceStoreUiState = viewModel.state.value
        val loadThreshold = 3

        var shouldLoadMore = false

        // Load only with items present, more pages left and no load running, so repeated emits
        // don't stack requests.
        if (s.items.isNotEmpty() && s.hasMore && !s.loadingMore && !s.loading) {

            // Example: 10 items gives threshold 7; 2 items clamps to 0, so any index triggers.
            val threshold = (s.items.size - loadThreshold).coerceAtLeast(0)

            if (value >= threshold) {

                shouldLoadMore = true

            }

        }

        if (shouldLoadMore) {

            viewModel.loadMore()

        }

    }

}
