package com.rallelio.algorithms

import java.util.PriorityQueue

/**
 * Battery-aware routing: Dijkstra's algorithm over our own edge cost
 *
 *   cost(u,v) = alpha * normalisedRtt(u,v)  +  beta * (1 / battery[v])  +  gamma
 *
 * It minimises total route cost, so it prefers routes that are short AND made of
 * low-RTT links through nodes that still have charge. RTT comes from [Graph.rtt].
 *
 * It reduces to BFS when alpha = beta = 0 (then "fewest hops" is optimal).
 */
class DijkstraStrategy(var params: CostParams = CostParams()) : RoutingStrategy {

    override val name = "Battery-aware Dijkstra"

    fun computeRoutes(graph: Graph, targets: Set<String>): RouteTable {
        val maxRtt = graph.maxRtt()
        val dist = HashMap<String, Double>()
        val hops = HashMap<String, Int>()
        val nextHop = HashMap<String, String>()
        val settled = HashSet<String>()
        // Ordered by accumulated cost only. Ties between nodes come out in any order.
        val pq = PriorityQueue<Pair<Double, String>>(compareBy { it.first })

        for (t in targets) if (graph.contains(t)) {
            dist[t] = 0.0; hops[t] = 0; pq.add(0.0 to t)
        }

        while (pq.isNotEmpty()) {
            val (d, v) = pq.poll()
            // A node may be queued several times as cheaper costs are found; only its first,
            // cheapest poll is expanded.
            if (!settled.add(v)) continue
            if (d > dist.getValue(v)) continue
            // Routes grow outward from the targets, so v is the node that forwards
            // for each neighbour u; the edge (u,v) is weighted by v's battery.
            val batteryV = graph.node(v)?.battery ?: 100
            for (u in graph.neighbours(v)) {
                if (u in settled) continue
                // An unknown RTT counts as 0, so that link costs only the battery and gamma terms.
                val rtt = graph.rtt(u, v) ?: 0.0
                val cost = params.edgeCost(rtt, maxRtt, batteryV)
                val nd = d + cost
                if (nd < (dist[u] ?: Double.POSITIVE_INFINITY)) {
                    dist[u] = nd
                    // The hop count follows the cheapest-cost path, so it can exceed the BFS hop
                    // count.
                    hops[u] = hops.getValue(v) + 1
                    nextHop[u] = v
                    pq.add(nd to u)
                }
            }
        }
        return RouteTable(nextHop, dist, hops, targets)
    }

    override fun nextHops(graph: Graph, self: String, dest: String, cameFrom: String?): List<String> {
        val targets = targetsFor(graph, dest)
        val table = computeRoutes(graph, targets)
        return listOf(table.nextHop[self]).filterNotNull()
    }

    override fun route(graph: Graph, self: String, dest: String): List<String> {
        val targets = targetsFor(graph, dest)
        return computeRoutes(graph, targets).pathFrom(self)
    }
}
