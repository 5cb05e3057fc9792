package com.rallelio.app.mesh

import kotlinx.serialization.Serializable

/** One link in an [Lsa]: the neighbour and the link's measured round-trip time, if known. */
@Serializable
data class NeighbourLink(val nodeId: String, val rttMs: Double? = null)
