package com.rallelio.app.mesh

import com.rallelio.algorithms.NodeInfo

/** What the screens show of the mesh, refreshed by [MeshManager.publish]. */
data class MeshState(
    val running: Boolean = false,
    val myId: String = "",
    val myName: String = "",
    /** Phones found nearby or linked. */
    val peers: List<PeerUi> = emptyList(),
    /** Phones linked now, with their round-trip times. */
    val neighbours: List<NeighbourUi> = emptyList(),
    /** Every phone and link this phone knows of, for the map. */
    val nodes: List<NodeInfo> = emptyList(),
    val links: List<Pair<String, String>> = emptyList(),
    val battery: Int = 100,
    val hasInternet: Boolean = false,
    val gateway: Boolean = false,
    val latestAlert: AlertBody? = null,
) {
    fun isGateway(): Boolean = gateway
}
