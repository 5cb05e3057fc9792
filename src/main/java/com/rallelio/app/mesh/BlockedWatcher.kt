/*
 * Watches the blocked set in settings and hands each change, ignoring consecutive equal sets, to
 * BlockedChangeCollector.
 */
package com.rallelio.app.mesh

import kotlinx.coroutines.flow.distinctUntilChanged

internal class BlockedWatcher(private val manager: MeshManager) {

    suspend operator fun invoke() {
        BlockedSetFlow(manager.settingsRepo.settings)
            .distinctUntilChanged()
            .collect(BlockedChangeCollector(manager))
    }
}
