/*
 * Holds a config, its node list, edges as pairs of Ints and a list of source Ints.
 */
package com.rallelio.app.sim

data class SimWorld(
    val config: SimConfig,
    val nodes: List<SimNode>,
    val edges: List<Pair<Int, Int>>,
    val sources: List<Int>,
)
