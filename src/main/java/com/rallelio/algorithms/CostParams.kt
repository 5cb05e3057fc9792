package com.rallelio.algorithms

/**
 * Weights for our battery-aware Dijkstra. The edge cost is
 *
 *   cost(u,v) = alpha * normalisedRtt  +  beta * (1 / battery[v])  +  gamma
 *
 * - normalisedRtt : this hop's round-trip time divided by the largest RTT, so it sits
 *                   on the same scale as the other terms.
 * - 1/battery     : prefers forwarders with higher charge (battery-aware routing).
 * - gamma (hop)   : a constant penalty per hop so we prefer shorter routes when all
 *                   else is equal.
 *
 * A pure-hop route is recovered with alpha=beta=0.
 */
data class CostParams(
    val alpha: Double = 1.0,   // link quality (RTT) weight
    val beta: Double = 50.0,   // inverse-battery weight
    val gamma: Double = 1.0,   // per-hop penalty
) {
    fun edgeCost(rttMs: Double, maxRtt: Double, batteryV: Int): Double {
        // With maxRtt 0 the RTT term drops out. Otherwise, e.g., rtt 40 with max 80 gives 0.5.
        val normRtt = if (maxRtt > 0) rttMs / maxRtt else 0.0
        // Batteries below 5 count as 5, so 0 costs 1/5 instead of infinity. With beta 50, battery
        // 20 adds 2.5.
        val inverseBattery = 1.0 / maxOf(batteryV, 5) // avoid divide-by-zero
        return alpha * normRtt + beta * inverseBattery + gamma
    }
}
