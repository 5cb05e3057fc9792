/*
 * Estimates coverage of a random device mesh over a square area. Seeded devices are joined by
 * union-find wherever two lie within range, and a component counts as reached if it holds a
 * gateway, or, in the second figure, if a random carrier segment also passes within range of it.
 * All unions finish before any root is read.
 */
package com.rallelio.app.sim

import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.random.Random

object Coverage {

    fun plan(p: PlanInput): PlanResult {
        val n = p.appUsers.coerceIn(2, 20_000)
        // Side length in metres, e.g. 4 km² gives 2000 m.
        val side = sqrt(p.areaKm2.coerceAtLeast(0.01)) * 1000.0
        val range = p.rangeM.coerceAtLeast(1.0)
        val rnd = Random(p.seed)
        val xs = DoubleArray(n) { rnd.nextDouble() * side }
        val ys = DoubleArray(n) { rnd.nextDouble() * side }
        val gatewayIdx = (0 until n).shuffled(rnd).take(p.gateways.coerceIn(0, n)).toSet()
        val parent = IntArray(n) { it }

        // Union-find over all meshable pairs (grid spatial hash).
        val cells = hashMapOf<Long, MutableList<Int>>()
        // Cells are range wide, so any in-range pair sits in the same or an adjacent cell.
        for (i in 0 until n) cells.getOrPut(key((xs[i] / range).toInt(), (ys[i] / range).toInt())) { mutableListOf() }.add(i)
        var links = 0L
        for (i in 0 until n) {
            val cx = (xs[i] / range).toInt(); val cy = (ys[i] / range).toInt()
            for (dx in -1..1) for (dy in -1..1) {
                val list = cells[key(cx + dx, cy + dy)] ?: continue
                // j > i visits each pair once; links counts in-range pairs, including ones already
                // in one component.
                for (j in list) if (j > i && hypot(xs[i] - xs[j], ys[i] - ys[j]) <= range) { union(parent, i, j); links++ }
            }
        }
        val gatewayRoots = gatewayIdx.map { find(parent, it) }.toSet()
        val reached = BooleanArray(n) { gatewayRoots.contains(find(parent, it)) }

        // Carriers: random segments between two edge points; a device within `range` of a segment bridges its component.
        val carrierRoots = HashSet<Int>()
        repeat(p.carriers.coerceAtLeast(0)) {
            val (ax, ay) = edgePoint(rnd, side); val (bx, by) = edgePoint(rnd, side)
            // Recording the root marks the whole component as bridged, not just the device near
            // the segment.
            for (i in 0 until n) if (distToSegment(xs[i], ys[i], ax, ay, bx, by) <= range) carrierRoots.add(find(parent, i))
        }
        val withCarriers = BooleanArray(n) { reached[it] || carrierRoots.contains(find(parent, it)) }

        // Gateways are left out of the percentages unless every device is one.
        val users = (0 until n).filter { it !in gatewayIdx }.ifEmpty { (0 until n).toList() }
        val meshPct = users.count { reached[it] } * 100.0 / users.size
        val carrierPct = users.count { withCarriers[it] } * 100.0 / users.size
        val clusters = (0 until n).map { find(parent, it) }.toSet().size
        val people = (n * p.householdSize).roundToInt()
        // links * 2.0 / n is the mean neighbour count per device, e.g. 1000 links among 800 gives
        // 2.5.
        return PlanResult(
            p, meshPct, carrierPct, clusters, links * 2.0 / n,
            (people * carrierPct / 100.0).roundToInt(), people,
        )
    }

    // --- DSU ---
    private fun find(parent: IntArray, a: Int): Int { var x = a; while (parent[x] != x) { parent[x] = parent[parent[x]]; x = parent[x] }; return x }
    private fun union(parent: IntArray, a: Int, b: Int) { val ra = find(parent, a); val rb = find(parent, b); if (ra != rb) parent[ra] = rb }
    private fun key(cx: Int, cy: Int): Long = cx.toLong() * 1_000_003L + cy

    private fun edgePoint(rnd: Random, side: Double): Pair<Double, Double> {
        val t = rnd.nextDouble() * side
        // Chooses one of the four sides, then a point t along it.
        return when (rnd.nextInt(4)) { 0 -> t to 0.0; 1 -> t to side; 2 -> 0.0 to t; else -> side to t }
    }

    private fun distToSegment(px: Double, py: Double, ax: Double, ay: Double, bx: Double, by: Double): Double {
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // The projection is clamped to [0,1] so the nearest point stays on the segment, e.g.
        // a=(0,0), b=(10,0), p=(15,3) clamps 1.5 to 1, giving hypot(5,3).
        val t = if (len2 == 0.0) 0.0 else maxOf(0.0, minOf(1.0, ((px - ax) * dx + (py - ay) * dy) / len2))
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
    }
}
