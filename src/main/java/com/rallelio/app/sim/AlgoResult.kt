/*
 * Per-algorithm outcome of a simulation run: delivery counts, hop, latency and battery figures,
 * and a trace.
 */
package com.rallelio.app.sim

import com.rallelio.algorithms.Algorithm

data class AlgoResult(
    val algorithm: Algorithm,
    val delivered: Int,
    val total: Int,
    val avgHops: Double,
    val transmissions: Long,
    val avgLatencyMs: Double,
    val batteryDrained: Double,
    val minBattery: Double,
    val runtimeMs: Double,
    val trace: List<TxEvent>,
    val firstPath: List<Int>,
) {
    /**
     * Yields 0.0 when total is zero rather than dividing, e.g. 3 of 4 gives 0.75.
     */
    val deliveryRatio: Double get() = if (total == 0) 0.0 else delivered.toDouble() / total
}
