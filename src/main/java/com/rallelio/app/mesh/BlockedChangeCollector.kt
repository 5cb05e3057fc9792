package com.rallelio.app.mesh

import kotlinx.coroutines.flow.FlowCollector

internal class BlockedChangeCollector(private val manager: MeshManager) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        manager.applyBlocks(value)
    }
}
