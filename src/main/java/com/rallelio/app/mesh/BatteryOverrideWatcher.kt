/*
 * Collects batteryOverride values from settings, skipping consecutive repeats, so
 * BatteryOverrideCollector reacts only when the override changes.
 */
package com.rallelio.app.mesh

import kotlinx.coroutines.flow.distinctUntilChanged

internal class BatteryOverrideWatcher(private val manager: MeshManager) {

    suspend operator fun invoke() {
        BatteryOverrideFlow(manager.settingsRepo.settings)
            .distinctUntilChanged()
            .collect(BatteryOverrideCollector(manager))
    }
}
