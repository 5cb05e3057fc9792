package com.rallelio.app.mesh

import com.rallelio.app.data.Settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The blocked set taken from each settings value. */
class BlockedSetFlow(private val upstream: Flow<Settings>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each settings value yields exactly one blocked set, in the same order, with nothing
        // filtered here.
        upstream.collect(BlockedMapCollector(collector))
    }
}
