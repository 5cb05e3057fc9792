package com.rallelio.algorithms

/**
 * Per-node forwarding engine: deduplicate, TTL-check, record the hop, then
 * delegate next-hop selection to a [RoutingStrategy]. Each node decides locally;
 * only the *choice* of next hop comes from the swappable strategy.
 */
class ForwardingEngine(
    var strategy: RoutingStrategy,
    val duplicates: DuplicateCache = DuplicateCache()
) {

    fun onReceive(
        graph: Graph,
        self: NodeId,
        selfIsGateway: Boolean,
        header: PacketHeader,
        cameFrom: NodeId?,
        now: Long = System.currentTimeMillis()
    ): Decision {
        // markIfNew returns false for an already seen msgId, so a second copy arriving by another
        // path is dropped before delivery or routing.
        if (!duplicates.markIfNew(header.msgId, now)) {
            return Decision.Drop("duplicate")
        }

        // Self is appended only if not already last, so handling a packet twice at one node
        // doesn't list it twice.
        val hops = if (header.hops.lastOrNull() == self) header.hops else header.hops + self

        // Delivered if this node is the destination (or it's an ANY_GATEWAY and we are one).
        val deliverHere = header.dest == self || (header.dest == ANY_GATEWAY && selfIsGateway)
        if (deliverHere) return Decision.Deliver

        // At the source (cameFrom null) the TTL is kept; every received hop lowers it by one.
        return route(graph, self, header.copy(hops = hops), cameFrom, decrement = cameFrom != null)
    }

    /** Pick next hops for a packet, skipping nodes already on its path; [decrement] lowers the TTL first. */
    fun route(
        graph: Graph,
        self: NodeId,
        header: PacketHeader,
        cameFrom: NodeId?,
        decrement: Boolean = true
    ): Decision {
        val ttl = if (decrement) header.ttl - 1 else header.ttl
        // A packet received with ttl 1 drops here: 1 - 1 = 0.
        if (ttl <= 0) return Decision.Drop("ttl expired")

        val visited = header.hops.toSet()
        // Nodes already on the path are excluded to prevent loops; if none remain, the packet is
        // stored rather than dropped.
        val next = strategy.nextHops(graph, self, header.dest, cameFrom).filter { it !in visited }
        return if (next.isEmpty()) Decision.Store(ttl, header.hops) else Decision.Forward(next, ttl, header.hops)
    }
}
