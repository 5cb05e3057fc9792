package com.rallelio.algorithms

/**
 * The per-packet portion of the routing metadata.
 */
data class PacketHeader(
    val msgId: String,
    val src: NodeId,
    val dest: NodeId,          // a node id, or ANY_GATEWAY for whichever sink is best
    val ttl: Int,
    /** Ordered path taken so far; used for loop prevention. */
    val hops: List<NodeId>
)
