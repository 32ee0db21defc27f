/*
 * A Boolean flow that collects upstream again on every collect call and passes its values through
 * FilterCollector, so only true emissions arrive.
 */
package com.selbevex.bavoice.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FilterCollector(collector))
    }
}
