/*
 * Holds simulation settings with defaults: 200 nodes in a 1000 area, range 120, low battery at 20
 * percent, 3 gateways, 20 messages, seed 42, TTL 15.
 */
package com.rallelio.app.sim

import com.rallelio.algorithms.CostParams

data class SimConfig(
    val nodes: Int = 200,
    val areaSize: Double = 1000.0,
    val radioRange: Double = 120.0,
    val lowBatteryPercent: Int = 20,
    val gateways: Int = 3,
    val messages: Int = 20,
    val seed: Long = 42,
    val ttl: Int = 15,
    val params: CostParams = CostParams(),
)
