/*
 * Collects a Boolean flow and asks the view model for the next page whenever it receives true.
 */
package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.ui.profile.UserResourcePacksViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class MyResourcesLoadMoreCollector(
    private val vm: UserResourcePacksViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) return
        val s = vm.state.value
        // An empty list, no further pages, or any load already running makes the signal a no-op.
        if (s.items.isEmpty() || !s.hasMore || s.loadingMore || s.loading) return
        vm.loadMore()
    }
}
