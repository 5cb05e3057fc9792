package com.rallelio.app.ui

import com.rallelio.app.sim.PlanInput
import com.rallelio.app.sim.PlanResult

/** The coverage planner's inputs, its last result and its coverage-vs-users curve. */
data class PlanUi(
    val input: PlanInput = PlanInput(),
    val running: Boolean = false,
    val result: PlanResult? = null,
    val curve: List<CurvePoint> = emptyList(),
)

/** Coverage for one number of app users. */
data class CurvePoint(val users: Int, val meshPct: Double, val withCarriersPct: Double)
