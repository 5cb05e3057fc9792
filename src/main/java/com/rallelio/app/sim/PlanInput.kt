/*
 * Inputs for Coverage.plan; the fixed default seed makes repeated plans produce the same random
 * layout.
 */
package com.rallelio.app.sim

data class PlanInput(
    val areaKm2: Double = 4.0,
    val appUsers: Int = 800,
    val gateways: Int = 3,
    val carriers: Int = 4,
    val rangeM: Double = 40.0,    // mesh range (m)
    val householdSize: Double = 4.0,
    val seed: Long = 7L,
)
