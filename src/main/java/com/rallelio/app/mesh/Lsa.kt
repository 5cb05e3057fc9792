package com.rallelio.app.mesh

import kotlinx.serialization.Serializable

/**
 * Link-State Advertisement.
 *
 * Describes one node: its id and name, a sequence number, its battery
 * level, whether it has internet, its neighbour links and whether it is
 * a carrier.
 */
@Serializable
data class Lsa(
    val nodeId: String,
    val name: String,
    val seqNo: Long,
    val batteryPercent: Int,
    val hasInternet: Boolean,
    val neighbours: List<NeighbourLink>,
    val isCarrier: Boolean = false,
)
