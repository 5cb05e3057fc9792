package com.rallelio.app.sim

import com.rallelio.algorithms.Algorithm
import com.rallelio.algorithms.BfsStrategy
import com.rallelio.algorithms.DijkstraStrategy
import com.rallelio.algorithms.Graph
import com.rallelio.algorithms.NodeInfo
import java.util.Locale
import java.util.PriorityQueue
import kotlin.math.hypot
import kotlin.random.Random

object Simulator {

    /** Battery cost charged to the sender of one transmission. */
    const val TX_COST = 0.5
    /** Battery cost charged to the receiver of one transmission. */
    const val RX_COST = 0.2

    /** Per-hop processing delay in milliseconds (added to propagation delay). */
    const val PROCESSING_MS = 2.0

    /**
     * Build a random unit-disk mesh world. Nodes within [SimConfig.radioRange]
     * become neighbours. Using a grid-cell spatial hash keeps edge construction
     * near-linear.
     */
    fun buildWorld(c: SimConfig): SimWorld {
        val rnd = Random(c.seed)
        val n = c.nodes.coerceAtLeast(2)

        val gateways = (0 until n).shuffled(rnd).take(c.gateways.coerceIn(0, n)).toSet()
        val simNodes = (0 until n).map { i ->
            val low = rnd.nextInt(100) < c.lowBatteryPercent
            // Low batteries fall in [5, 20), the rest in [40, 100).
            val battery = if (low) 5 + rnd.nextDouble() * 15 else 40 + rnd.nextDouble() * 60
            SimNode("n$i", rnd.nextDouble() * c.areaSize, rnd.nextDouble() * c.areaSize,
                battery, i in gateways)
        }

        // Grid-cell spatial hash with cells one radio range wide (at least 1.0):
        // every neighbour of a node lies in the surrounding 3x3 block of cells.
        val range = c.radioRange
        // Cells are never narrower than the range, so a 3x3 block still covers it. The 1.0 floor
        // also keeps a tiny or zero range from making huge cell indices.
        val cell = range.coerceAtLeast(1.0)
        // Packs a cell pair into one Long. Keys stay distinct while cy is at least 0 and below
        // 1,000,003.
        fun key(cx: Int, cy: Int) = cx.toLong() * 1_000_003L + cy
        val grid = HashMap<Long, MutableList<Int>>()
        for (i in simNodes.indices) {
            val k = key((simNodes[i].x / cell).toInt(), (simNodes[i].y / cell).toInt())
            grid.getOrPut(k) { mutableListOf() }.add(i)
        }
        val edges = mutableListOf<Pair<Int, Int>>()
        for (i in simNodes.indices) {
            val a = simNodes[i]
            val ci = (a.x / cell).toInt(); val cj = (a.y / cell).toInt()
            for (dx in -1..1) for (dy in -1..1) {
                val bucket = grid[key(ci + dx, cj + dy)] ?: continue
                for (j in bucket) {
                    // Keeps each pair once and skips self-pairs.
                    if (j <= i) continue
                    val b = simNodes[j]
                    if (hypot(a.x - b.x, a.y - b.y) <= range) edges += i to j
                }
            }
        }

        val nonGw = (0 until n).filter { it !in gateways }
        // When every node is a gateway, any node may be a source.
        val src = nonGw.ifEmpty { (0 until n).toList() }
        // Sources are drawn with replacement, so they may repeat.
        val sources = List(c.messages) { src[rnd.nextInt(src.size)] }
        return SimWorld(c, simNodes, edges, sources)
    }

    /** Per-edge latency in ms: 5ms plus up to 45ms scaled by distance over the radio range. */
    private fun linkLatency(world: SimWorld, a: Int, b: Int): Double {
        val p = world.nodes[a]; val q = world.nodes[b]
        // For example, a link as long as the range costs 50ms and a zero-length link costs 5ms,
        // with PROCESSING_MS added per hop.
        return hypot(p.x - q.x, p.y - q.y) * 45.0 / world.config.radioRange + 5.0
    }

    /**
     * Run every algorithm on the same world (same seed → same sources).
     */
    fun run(config: SimConfig): SimOutcome {
        val world = buildWorld(config)
        return SimOutcome(world, Algorithm.entries.map { runAlgorithm(world, it) })
    }

    /** Evaluate a single [algorithm] over [world]. See [run] for the cohort view. */
    fun runAlgorithm(world: SimWorld, algorithm: Algorithm): AlgoResult {
        val n = world.nodes.size
        // A working copy, so every algorithm starts from the same charges and the world stays
        // unchanged.
        val battery = DoubleArray(n) { world.nodes[it].battery }
        val batteryStart = battery.sum()
        val adj = Array(n) { mutableListOf<Int>() }
        for ((a, b) in world.edges) { adj[a].add(b); adj[b].add(a) }
        val gateways = world.nodes.indices.filter { world.nodes[it].gateway }.toSet()

        var transmissions = 0L

        // spend clamps at 0, so a node with 0.3 left can still send once and is then dead.
        fun alive(i: Int) = battery[i] > 0
        fun spend(from: Int, to: Int) {
            transmissions++
            battery[from] = (battery[from] - TX_COST).coerceAtLeast(0.0)
            battery[to] = (battery[to] - RX_COST).coerceAtLeast(0.0)
        }

        var delivered = 0; var hopSum = 0L; var latencySum = 0.0
        var runtimeNs = 0L
        var firstTrace: List<TxEvent> = emptyList()
        var firstPath = listOf<Int>()

        world.sources.forEachIndexed { mi, src ->
            var trace = listOf<TxEvent>()
            var success = false; var msgHops = 0; var msgLatency = 0.0; var path = listOf<Int>()

            if (algorithm == Algorithm.FLOODING) {
                // Flooding: time-ordered delivery so the FIRST copy to reach a
                // gateway wins. TTL is enforced as a bound on how many hops a
                // packet may have already travelled before forwarding again.
                val t0 = System.nanoTime()
                val arrival = DoubleArray(n) { Double.POSITIVE_INFINITY }
                val hopsAt = IntArray(n) { Int.MAX_VALUE }
                val parent = IntArray(n) { -1 }
                val pq = PriorityQueue<Triple<Double, Int, Int>>(compareBy { it.first })
                pq.add(Triple(0.0, src, -1))
                val tr = mutableListOf<TxEvent>()
                var hit = -1
                while (pq.isNotEmpty()) {
                    val (t, v, from) = pq.poll()
                    if (arrival[v] != Double.POSITIVE_INFINITY) continue // already settled
                    // The sender settled earlier, so its hop count is already final.
                    arrival[v] = t; parent[v] = from; hopsAt[v] = if (from == -1) 0 else hopsAt[from] + 1
                    // The queue pops in time order, so the first gateway settled has the earliest
                    // arrival. The flood still runs to the end so that every transmission is
                    // charged.
                    if (v in gateways && hit == -1) hit = v
                    // A gateway absorbs the packet and a drained node stays silent. A node reached
                    // at hopsAt == ttl still receives but does not forward. Liveness is read when
                    // the node settles, so a node drained earlier in this flood stops relaying.
                    if (v !in gateways && alive(v) && hopsAt[v] < world.config.ttl) {
                        for (u in adj[v]) {
                            if (u == from) continue
                            // Every neighbour is charged for, even one already settled, so the
                            // flood's cost counts every copy sent, not just the useful ones.
                            spend(v, u)
                            val at = t + linkLatency(world, v, u) + PROCESSING_MS
                            tr += TxEvent(v, u, at)
                            // A node may be queued several times before it settles; the check at
                            // the top of the loop drops the later copies.
                            if (arrival[u] == Double.POSITIVE_INFINITY) pq.add(Triple(at, u, v))
                        }
                    }
                }
                // Flooding times its whole loop, battery accounting included, while the routed
                // branch times only the route table.
                runtimeNs += System.nanoTime() - t0
                if (hit != -1) {
                    success = true; msgLatency = arrival[hit]
                    val p = mutableListOf(hit); var c = hit
                    while (parent[c] != -1) { p += parent[c]; c = parent[c] }
                    path = p.reversed(); msgHops = path.size - 1
                }
                trace = tr
            } else {
                // BFS / Dijkstra: build the graph of alive nodes, time the route
                // table computation toward the alive gateways, then "transmit"
                // along the resulting path.
                val graph = Graph()
                // The graph is rebuilt for every message because earlier messages drain batteries
                // and can kill nodes.
                for (i in 0 until n) if (alive(i))
                    // Battery is truncated to a whole number for the graph.
                    graph.addNode(NodeInfo(i.toString(), battery[i].toInt(), i in gateways))
                for ((a, b) in world.edges) {
                    if (alive(a) && alive(b)) {
                        // The edge weight is twice the link latency, while the timing below uses
                        // the single latency.
                        val c = 2.0 * linkLatency(world, a, b)
                        graph.addEdge(a.toString(), b.toString(), c)
                    }
                }
                val gwIds = gateways.filter { alive(it) }.map { it.toString() }.toSet()
                // Only the route table computation is timed.
                val t0 = System.nanoTime()
                val table = if (algorithm == Algorithm.BFS) BfsStrategy.computeRoutes(graph, gwIds)
                            else DijkstraStrategy(world.config.params).computeRoutes(graph, gwIds)
                runtimeNs += System.nanoTime() - t0
                val p = table.pathFrom(src.toString()).map { it.toInt() }
                // A route longer than ttl counts as undelivered and spends no battery.
                if (p.isNotEmpty() && p.size - 1 <= world.config.ttl) {
                    var t = 0.0
                    val tr = mutableListOf<TxEvent>()
                    for (k in 0 until p.size - 1) {
                        spend(p[k], p[k + 1])
                        t += linkLatency(world, p[k], p[k + 1]) + PROCESSING_MS
                        tr += TxEvent(p[k], p[k + 1], t)
                    }
                    success = true; msgHops = p.size - 1; msgLatency = t; path = p; trace = tr
                }
            }

            if (success) { delivered++; hopSum += msgHops; latencySum += msgLatency }
            // The first message's trace is kept even when it failed. For flooding it holds every
            // copy sent.
            if (mi == 0) { firstTrace = trace; firstPath = path }
        }

        // Averages cover delivered messages only and are 0 when none arrived.
        return AlgoResult(
            algorithm, delivered, world.sources.size,
            if (delivered == 0) 0.0 else hopSum.toDouble() / delivered,
            transmissions,
            if (delivered == 0) 0.0 else latencySum / delivered,
            batteryStart - battery.sum(),
            battery.minOrNull() ?: 0.0,
            runtimeNs / 1_000_000.0,
            firstTrace, firstPath,
        )
    }

    /** The node counts swept by [scalability]. */
    val SCALE_SIZES = listOf(100, 250, 500, 750, 1000)

    /**
     * Sweep the standard network sizes (same area + range as [base]), measuring
     * routing runtime and transmissions per algorithm. [onProgress] is called with
     * the number of completed node-count steps so the UI can show progress.
     */
    fun scalability(base: SimConfig, onProgress: (Int) -> Unit = {}): List<ScalePoint> {
        val out = mutableListOf<ScalePoint>()
        // Warm-up pass over a small world; its results are discarded.
        val warm = buildWorld(base.copy(nodes = 100, messages = 5))
        Algorithm.entries.forEach { runAlgorithm(warm, it) }

        SCALE_SIZES.forEachIndexed { i, v ->
            val world = buildWorld(base.copy(nodes = v))
            for (a in Algorithm.entries) {
                val r = runAlgorithm(world, a)
                out += ScalePoint(v, a, r.runtimeMs, r.transmissions)
            }
            // Reports 1 through SCALE_SIZES.size.
            onProgress(i + 1)
        }
        return out
    }

    /**
     * Render CSV for export: the run metrics when [outcome] is present and the
     * scalability series when [scale] is non-empty. Values are unquoted.
     */
    fun toCsv(outcome: SimOutcome?, scale: List<ScalePoint>): String {
        val sb = StringBuilder()
        if (outcome != null) {
            val c = outcome.world.config
            sb.appendLine("# RalleLio simulation: nodes=${c.nodes} area=${c.areaSize} " +
                "range=${c.radioRange} lowBattery%=${c.lowBatteryPercent} gateways=${c.gateways} " +
                "messages=${c.messages} seed=${c.seed}")
            sb.appendLine("algorithm,delivery_ratio,avg_hops,transmissions,avg_latency_ms," +
                "battery_drained,min_battery,runtime_ms")
            for (r in outcome.results) {
                sb.appendLine("${r.algorithm.label},%.3f,%.2f,${r.transmissions},%.1f,%.1f,%.1f,%.3f"
                    .format(Locale.ROOT, r.deliveryRatio, r.avgHops, r.avgLatencyMs, r.batteryDrained, r.minBattery,
                        r.runtimeMs))
            }
        }
        if (scale.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("# Scalability")
            sb.appendLine("V,algorithm,runtime_ms,transmissions")
            for (p in scale) {
                sb.appendLine("${p.v},${p.algorithm.label},%.3f,${p.transmissions}"
                    .format(Locale.ROOT, p.runtimeMs))
            }
        }
        return sb.toString()
    }
}
