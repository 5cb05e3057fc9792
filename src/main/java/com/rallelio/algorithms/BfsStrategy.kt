package com.rallelio.algorithms

import java.util.ArrayDeque

/**
 * Plain Breadth-First Search. In an unweighted graph BFS finds the route with the
 * fewest hops, ignoring battery and link quality.
 */
object BfsStrategy : RoutingStrategy {

    override val name = "BFS"

    fun computeRoutes(graph: Graph, targets: Set<String>): RouteTable {
        val nextHop = HashMap<String, String>()
        val dist = HashMap<String, Double>()
        val hops = HashMap<String, Int>()
        val queue = ArrayDeque<String>()
        // Multi-source: the nearest of the targets defines the route for everyone.
        for (t in targets) if (graph.contains(t)) {
            hops[t] = 0; dist[t] = 0.0; queue.add(t)
        }
        while (queue.isNotEmpty()) {
            val v = queue.poll()
            val h = hops.getValue(v)
            for (u in graph.neighbours(v)) {
                // A node is labelled only once. The queue is processed in hop order, so the first
                // visit gives its fewest-hop count.
                if (u !in hops) {
                    hops[u] = h + 1
                    // Here dist equals the hop count, e.g. three hops give 3.0.
                    dist[u] = (h + 1).toDouble()
                    nextHop[u] = v
                    queue.add(u)
                }
            }
        }
        return RouteTable(nextHop, dist, hops, targets)
    }

    override fun nextHops(graph: Graph, self: String, dest: String, cameFrom: String?): List<String> {
        val targets = targetsFor(graph, dest)
        val table = computeRoutes(graph, targets)
        // Empty when self is a target, is unreachable, or no target is in the graph.
        return listOf(table.nextHop[self]).filterNotNull()
    }

    override fun route(graph: Graph, self: String, dest: String): List<String> {
        val targets = targetsFor(graph, dest)
        return computeRoutes(graph, targets).pathFrom(self)
    }
}
