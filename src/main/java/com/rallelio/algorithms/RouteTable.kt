package com.rallelio.algorithms

/**
 * A per-node distance-vector table: for every reachable destination, who to
 * forward to next and the total path cost.
 *
 * The "destination" is either an explicit node, or — when [targets] is a set of
 * gateways — the *virtual* sink: reaching any gateway completes the path.
 */
class RouteTable(
    val nextHop: Map<NodeId, NodeId>,   // node -> next hop toward its (best) target
    val cost: Map<NodeId, Double>,      // node -> total RTT to (best) target
    val hops: Map<NodeId, Int>,         // node -> number of edges to (best) target
    val targets: Set<NodeId>            // the gateways for multi-target, or {dest} for single-target
) {
    /** Full linear path [node … target] by following next-hop pointers. */
    fun pathFrom(node: NodeId): List<NodeId> {
        // No cost entry means unreachable, so the path is empty.
        if (node !in cost) return emptyList()
        val path = mutableListOf(node)
        var cur = node
        // A path without repeats has at most cost.size nodes, so more steps mean the pointers
        // cycle.
        var guard = 0
        // A node that is itself a target returns [node].
        while (cur !in targets) {
            // A missing pointer breaks the chain; empty rather than partial.
            cur = nextHop[cur] ?: return emptyList()
            path.add(cur)
            guard++
            if (guard > cost.size + 1) return emptyList() // cycle guard
        }
        return path
    }

    fun reachable(node: NodeId): Boolean = cost.containsKey(node)
}
