package com.rallelio.algorithms

/**
 * Flooding: relay to every neighbour except the one the packet came from.
 */
object FloodingStrategy : RoutingStrategy {
    override val name = "Flooding"
    override fun nextHops(graph: Graph, self: String, dest: String, cameFrom: String?) =
        graph.neighbours(self).filter { it != cameFrom }

    /**
     * Reports the BFS fewest-hop path.
     */
    override fun route(graph: Graph, self: String, dest: String) = BfsStrategy.route(graph, self, dest)
}
