/*
 * Wraps a Boolean flow so that collecting it routes upstream values through a FilterCollector.
 */
package com.selbevex.bavoice.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FilterFlow(
    private val flow: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call builds a fresh wrapper around the given downstream collector.
        flow.collect(FilterCollector(collector))
    }
}
