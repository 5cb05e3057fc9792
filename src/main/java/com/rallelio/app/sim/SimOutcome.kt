/*
 * Pairs one SimWorld with a list of AlgoResult values.
 */
package com.rallelio.app.sim

data class SimOutcome(val world: SimWorld, val results: List<AlgoResult>)
