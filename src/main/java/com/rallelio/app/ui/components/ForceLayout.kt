/*
 * Computes 2D positions for a graph's nodes with a force simulation and returns them scaled into
 * the unit square. Each node starts at a point seeded from its id's hash, so the same ids give the
 * same layout. Each iteration sums pairwise repulsion and attraction along edges, then moves nodes
 * by a step capped by a shrinking temperature.
 */
package com.rallelio.app.ui.components

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Small Fruchterman-Reingold layout producing normalized [0..1] positions.
 * Deterministic for a given set of ids (seeded by id hash).
 */
object ForceLayout {
    /**
     * Edge pairs are indices into ids; any index outside 0 until ids.size throws. Results follow
     * ids order.
     */
    fun layout(ids: List<String>, edges: List<Pair<Int, Int>>, iterations: Int = 150): List<Pair<Float, Float>> {
        val n = ids.size
        if (n == 0) return emptyList()
        if (n == 1) return listOf(0.5f to 0.5f)

        val x = DoubleArray(n)
        val y = DoubleArray(n)
        ids.forEachIndexed { i, id ->
            val rng = Random(id.hashCode())
            x[i] = rng.nextDouble()
            y[i] = rng.nextDouble()
        }

        // k is the target spacing; for n = 4, k = 0.5.
        val k = sqrt(1.0 / n)
        var temp = 0.1
        repeat(iterations) {
            val dx = DoubleArray(n)
            val dy = DoubleArray(n)
            // repulsion between all pairs
            for (i in 0 until n) {
                for (j in i + 1 until n) {
                    val ex = x[i] - x[j]
                    val ey = y[i] - y[j]
                    // The 0.01 floor keeps forces finite when two nodes share a point, such as ids
                    // with equal hashes.
                    val d = max(sqrt(ex * ex + ey * ey), 0.01)
                    val f = (k * k / d)
                    dx[i] += ex / d * f; dy[i] += ey / d * f
                    dx[j] -= ex / d * f; dy[j] -= ey / d * f
                }
            }
            // attraction along edges
            for ((a, b) in edges) {
                val ex = x[a] - x[b]
                val ey = y[a] - y[b]
                val d = max(sqrt(ex * ex + ey * ey), 0.01)
                val f = d * d / k
                dx[a] -= ex / d * f; dy[a] -= ey / d * f
                dx[b] += ex / d * f; dy[b] += ey / d * f
            }
            // apply with cooling
            for (i in 0 until n) {
                val dm = max(sqrt(dx[i] * dx[i] + dy[i] * dy[i]), 1e-9)
                // temp starts at 0.1 and shrinks by 0.97 each round, so after 150 rounds no node
                // moves more than about 0.001.
                val step = min(dm, temp)
                x[i] += dx[i] / dm * step
                y[i] += dy[i] / dm * step
            }
            temp *= 0.97
        }

        // normalize into [0.1..0.9], leaving padding around the edges
        val minX = x.min(); val maxX = x.max()
        val minY = y.min(); val maxY = y.max()
        // The 1e-6 floor avoids dividing by zero when all nodes share a coordinate; they then all
        // map to 0.1. With x spanning 2..4, x = 3 maps to 0.5.
        val sx = max(maxX - minX, 1e-6); val sy = max(maxY - minY, 1e-6)
        return (0 until n).map { i ->
            ((x[i] - minX) / sx * 0.8 + 0.1).toFloat() to ((y[i] - minY) / sy * 0.8 + 0.1).toFloat()
        }
    }
}
