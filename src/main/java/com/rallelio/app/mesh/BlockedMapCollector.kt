/*
 * Passes the blocked set of each received Settings on to the wrapped collector, unchanged.
 */
package com.rallelio.app.mesh

import com.rallelio.app.data.Settings

import kotlinx.coroutines.flow.FlowCollector

class BlockedMapCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        collector.emit(value.blocked)
    }
}
