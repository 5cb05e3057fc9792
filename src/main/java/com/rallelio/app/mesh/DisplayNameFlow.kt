/*
 * Exposes the upstream Settings flow as a flow of display names, extracted per value by
 * DisplayNameMapCollector as each arrives.
 */
package com.rallelio.app.mesh

import com.rallelio.app.data.Settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DisplayNameFlow(private val upstream: Flow<Settings>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DisplayNameMapCollector(collector))
    }
}
