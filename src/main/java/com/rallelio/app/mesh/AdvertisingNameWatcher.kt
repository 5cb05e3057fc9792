/*
 * Streams the display name from settings, drops consecutive repeats, and feeds each change to
 * AdvertisingNameCollector.
 */
package com.rallelio.app.mesh

import kotlinx.coroutines.flow.distinctUntilChanged

internal class AdvertisingNameWatcher(private val manager: MeshManager) {

    suspend operator fun invoke() {
        DisplayNameFlow(manager.settingsRepo.settings)
            .distinctUntilChanged()
            .collect(AdvertisingNameCollector(manager))
    }
}
