package com.rallelio.algorithms

/** A node's advertised state. */
data class NodeInfo(
    val id: NodeId,
    val battery: Int = 100,
    val hasInternet: Boolean = false
)
