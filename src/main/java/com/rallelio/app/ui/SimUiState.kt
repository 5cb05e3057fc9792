/*
 * Holds one immutable snapshot of the simulation screen: its config, run and scale-sweep progress
 * with their results, the animated algorithm, and an optional message.
 */
package com.rallelio.app.ui

import com.rallelio.algorithms.Algorithm
import com.rallelio.app.sim.ScalePoint
import com.rallelio.app.sim.SimConfig
import com.rallelio.app.sim.SimOutcome

/**
 * As a data class, updates use copy, which keeps every field not named.
 */
data class SimUiState(
    val config: SimConfig = SimConfig(),
    val running: Boolean = false,
    val outcome: SimOutcome? = null,
    val scale: List<ScalePoint> = emptyList(),
    val scaleProgress: Int = 0,
    val scaleRunning: Boolean = false,
    /** Which algorithm is shown in the animation. */
    val animAlgorithm: Algorithm = Algorithm.DIJKSTRA,
    val message: String? = null,
)
