package com.selbevex.bavoice.ui.screens

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the values that are true.
private class FilterCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // Value is always true here, since false values stop above.
            collector.emit(value)
        }
    }
}
