package com.rallelio.algorithms

/** A node's id: the phone's persisted node id, or a simulator index as text. */
typealias NodeId = String

/** Pseudo-destination that matches *any* gateway node (multi-target routing). */
const val ANY_GATEWAY: NodeId = "ANY_GATEWAY"

/** Adjacency-set graph with per-edge RTT weights. */
class Graph {
    private val nodeMap = LinkedHashMap<NodeId, NodeInfo>()
    private val adj = LinkedHashMap<NodeId, LinkedHashMap<NodeId, Double>>()

    val nodes: Collection<NodeInfo> get() = nodeMap.values
    val nodeIds: Set<NodeId> get() = nodeMap.keys
    val size: Int get() = nodeMap.size

    fun addNode(node: NodeInfo): Graph {
        nodeMap[node.id] = node
        // getOrPut keeps existing edges when a node is re-added to update its info.
        adj.getOrPut(node.id) { LinkedHashMap() }
        return this
    }

    fun addNode(id: NodeId, battery: Int = 100, hasInternet: Boolean = false): Graph =
        addNode(NodeInfo(id, battery, hasInternet))

    /** Add an undirected edge. Endpoints are auto-created if unknown. */
    fun addEdge(u: NodeId, v: NodeId, rttMs: Double = 1.0): Graph {
        // Self-loops are ignored without error.
        if (u == v) return this
        // Auto-created endpoints get battery 100 and no internet.
        if (u !in nodeMap) addNode(u, hasInternet = false)
        if (v !in nodeMap) addNode(v, hasInternet = false)
        adj.getValue(u)[v] = rttMs
        adj.getValue(v)[u] = rttMs
        return this
    }

    fun removeNode(id: NodeId) {
        nodeMap.remove(id)
        // Each former neighbour's entry is removed too, so no one-sided edge remains.
        adj.remove(id)?.keys?.forEach { adj[it]?.remove(id) }
    }

    fun node(id: NodeId): NodeInfo? = nodeMap[id]
    fun contains(id: NodeId): Boolean = nodeMap.containsKey(id)
    fun neighbours(id: NodeId): Set<NodeId> = adj[id]?.keys ?: emptySet()
    fun rtt(u: NodeId, v: NodeId): Double? = adj[u]?.get(v)

    /** Nodes with internet, the virtual sink (multi-target). */
    fun gateways(): Set<NodeId> = nodeMap.values.filter { it.hasInternet }.map { it.id }.toSet()

    /** Every undirected edge once (u < v for deterministic output). */
    fun edges(): List<Triple<NodeId, NodeId, Double>> {
        val out = ArrayList<Triple<NodeId, NodeId, Double>>()
        // Each edge is stored in both directions; u < v keeps exactly one copy.
        for ((u, m) in adj) for ((v, w) in m) if (u < v) out.add(Triple(u, v, w))
        return out
    }

    /**
     * Both directions are stored, so 3 edges give 6 entries, halved to 3.
     */
    fun edgeCount(): Int = adj.values.sumOf { it.size } / 2
    /**
     * 0.0 when the graph has no edges.
     */
    fun maxRtt(): Double = adj.values.maxOfOrNull { it.values.maxOrNull() ?: 0.0 } ?: 0.0

    fun copy(): Graph = Graph().also { g ->
        nodeMap.values.forEach { g.addNode(it) }
        // Adjacency is copied directly; every key already exists because addNode created it above.
        for ((u, m) in adj) for ((v, w) in m) g.adj.getValue(u)[v] = w
    }
}
