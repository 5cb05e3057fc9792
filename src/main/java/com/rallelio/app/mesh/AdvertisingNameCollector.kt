package com.rallelio.app.mesh

import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.Strategy

import kotlinx.coroutines.flow.FlowCollector

internal class AdvertisingNameCollector(private val manager: MeshManager) : FlowCollector<String> {
    /**
     * The first name seen is the current one; only later changes re-advertise. Each watcher run
     * makes a new collector, so the first name seen never restarts advertising.
     */
    private var first = true

    override suspend fun emit(value: String) {
        // The local name table is updated on every emission, including the first.
        manager.names[manager.myId] = value
        if (!first) {
            // A failed stop is ignored so the restart below still runs.
            runCatching { manager.client.stopAdvertising() }
            manager.client.startAdvertising(
                manager.endpointName,
                manager.serviceId,
                manager.lifecycleCallback,
                AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build(),
            )
            // Only later name changes send an LSA here; the first value sends none.
            manager.sendLsa()
        }
        // Cleared after the check, so only the first emission skips the restart.
        first = false
    }
}
