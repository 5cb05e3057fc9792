package com.rallelio.algorithms

/** Resolves the destination set: all gateways, the node itself, or nothing. */
internal fun targetsFor(graph: Graph, dest: String): Set<String> = when {
    // Checked before membership, so a node whose id is "ANY_GATEWAY" is never targeted alone.
    dest == "ANY_GATEWAY" -> graph.gateways()
    graph.contains(dest) -> setOf(dest)
    else -> emptySet()
}
