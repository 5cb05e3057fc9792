package com.rallelio.app.mesh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

import kotlin.jvm.internal.Ref

internal class AdvertisingNameWatcher(
    private val manager: MeshManager,
    private val launchScope: CoroutineScope,
) {

    suspend operator fun invoke() {
        // The first name seen is the current one; only later changes re-advertise.
        val first = Ref.BooleanRef()
        // Starts true on every call to invoke, so the first name seen never restarts advertising.
        first.element = true
        // Other settings edits are filtered out before advertising is touched.
        DisplayNameFlow(manager.settingsRepo.settings)
            .distinctUntilChanged()
            .collect(AdvertisingNameCollector(manager, first, launchScope))
    }
}
