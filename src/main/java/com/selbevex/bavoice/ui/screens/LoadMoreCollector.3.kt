package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.ui.student.StudentListViewModel

import kotlinx.coroutines.flow.FlowCollector

// Asks the view model for the next page on every emitted value.
private class LoadMoreCollector(
    private val viewModel: StudentListViewModel
) : FlowCollector<Boolean> {
    /**
     * The value is never read, so a false emission also loads more.
     */
    override suspend fun emit(value: Boolean) {
        viewModel.loadMore()
    }
}
