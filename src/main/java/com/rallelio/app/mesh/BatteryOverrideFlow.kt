/*
 * Turns the upstream Settings flow into a flow of batteryOverride values, mapping each one through
 * BatteryOverrideMapCollector.
 */
package com.rallelio.app.mesh

import com.rallelio.app.data.Settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BatteryOverrideFlow(private val upstream: Flow<Settings>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(BatteryOverrideMapCollector(collector))
    }
}
