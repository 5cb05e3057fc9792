/*
 * Forwards only the batteryOverride field of each received Settings to the wrapped Int collector,
 * in arrival order.
 */
package com.rallelio.app.mesh

import com.rallelio.app.data.Settings

import kotlinx.coroutines.flow.FlowCollector

class BatteryOverrideMapCollector(private val collector: FlowCollector<Int>) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        collector.emit(value.batteryOverride)
    }
}
