package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.ui.version.AppVersionViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ignores the value, so every emission, true or false, calls loadMore once.
 */
internal class AppVersionLoadMoreCollector(private val viewModel: AppVersionViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.loadMore()
    }
}
