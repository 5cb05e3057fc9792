/*
 * Bundles a PlanInput with its mesh and carrier percentages, cluster count, average neighbours and
 * people covered out of total.
 */
package com.rallelio.app.sim

data class PlanResult(
    val input: PlanInput,
    val meshPct: Double,
    val withCarriersPct: Double,
    val clusters: Int,
    val avgNeighbours: Double,
    val peopleCovered: Int,
    val peopleTotal: Int,
)
