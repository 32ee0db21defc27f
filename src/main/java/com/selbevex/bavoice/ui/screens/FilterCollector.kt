/*
 * Forwards only true values to the wrapped collector and drops each false value without emitting
 * anything.
 */
package com.selbevex.bavoice.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class FilterCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
