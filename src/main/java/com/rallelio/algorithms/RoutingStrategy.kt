package com.rallelio.algorithms

/**
 * Strategy interface: the swappable next-hop selection algorithm. The forwarding
 * logic ([ForwardingEngine]) is identical for all implementations — only the
 * rule for choosing the next hop differs.
 */
interface RoutingStrategy {
    /**
     * Implementations must supply name and nextHops; route defaults to empty. ForwardingEngine
     * removes nextHops results already on the packet's path.
     */
    val name: String

    /**
     * The one-hop next-hop rule. Returns the neighbour ids to forward to;
     * empty if no path from [self] to [dest].
     * @param cameFrom previous hop (null at the source).
     */
    fun nextHops(graph: Graph, self: NodeId, dest: NodeId, cameFrom: NodeId?): List<NodeId>

    /** Full source-to-target node path if the algorithm produces one; empty by default. */
    fun route(graph: Graph, self: NodeId, dest: NodeId): List<NodeId> = emptyList()
}

/** Resolves the destination set: all gateways, the node itself, or nothing. */
internal fun targetsFor(graph: Graph, dest: String): Set<String> = when {
    // Checked before membership, so a node whose id is "ANY_GATEWAY" is never targeted alone.
    dest == ANY_GATEWAY -> graph.gateways()
    graph.contains(dest) -> setOf(dest)
    else -> emptySet()
}
