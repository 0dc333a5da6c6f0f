/*
 * Counts every list the flow emits by bumping a Compose int state, so observers recompose on any
 * catalog change.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

class CatalogEpochCollector(
    private val catalogEpoch: MutableIntState,
) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        catalogEpoch.intValue = catalogEpoch.intValue + 1
    }
}
