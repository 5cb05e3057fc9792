/*
 * Maps each routing mode to a display label and the RoutingStrategy that implements it.
 */
package com.rallelio.algorithms

/** The three routing modes. */
enum class Algorithm(val label: String) {
    FLOODING("Flooding"),
    BFS("BFS (fewest hops)"),
    DIJKSTRA("Battery-aware Dijkstra");

    fun strategy(params: CostParams = CostParams()): RoutingStrategy = when (this) {
        FLOODING -> FloodingStrategy
        BFS -> BfsStrategy
        // Builds a new instance on each call; the other modes ignore params.
        DIJKSTRA -> DijkstraStrategy(params)
    }
}
