/*
 * Emits the displayName of each received Settings to the wrapped String collector, one per value.
 */
package com.rallelio.app.mesh

import com.rallelio.app.data.Settings

import kotlinx.coroutines.flow.FlowCollector

class DisplayNameMapCollector(private val collector: FlowCollector<String>) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        collector.emit(value.displayName)
    }
}
