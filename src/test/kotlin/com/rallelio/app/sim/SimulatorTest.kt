/*
 * Checks that the simulator and the coverage planner give repeatable, plausible numbers.
 * Simulator.run compares the three algorithms on one world, Simulator.scalability steps through
 * SCALE_SIZES and reports progress, and Simulator.toCsv writes both as comma-separated sections.
 * Coverage.plan turns area, app users and carriers into coverage percentages. Each test runs a
 * call twice, or over several seeds, and compares the results.
 */
package com.rallelio.app.sim

import com.rallelio.algorithms.Algorithm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class SimulatorTest {
    @Test fun runComparesThreeAlgorithmsOnOneWorldAndRepeats() {
        // Two runs with the default config must give an equal world and equal delivered and
        // transmission counts.
        val a = Simulator.run(SimConfig())
        val b = Simulator.run(SimConfig())
        // Results come in Algorithm.entries order, which is why indices 0, 1 and 2 below are read
        // as flooding, BFS and Dijkstra.
        assertEquals(Algorithm.entries, a.results.map { it.algorithm })
        assertEquals(a.world, b.world)
        assertEquals(a.results.map { it.delivered to it.transmissions }, b.results.map { it.delivered to it.transmissions })
        val flood = a.results[0]; val bfs = a.results[1]; val dij = a.results[2]
        assertTrue(flood.delivered > 0)
        assertTrue(flood.transmissions > bfs.transmissions)
        assertTrue(dij.minBattery >= 0.0)
        assertTrue(bfs.avgHops <= dij.avgHops)
    }

    @Test fun worldWithoutGatewaysDeliversNothing() {
        // With no gateways nothing is delivered, and the averages must be exactly 0.0. A plain 0/0
        // on doubles would give NaN, which is not equal to 0.0.
        val r = Simulator.run(SimConfig(nodes = 50, gateways = 0, messages = 3))
        assertTrue(r.results.all { it.delivered == 0 && it.avgHops == 0.0 && it.deliveryRatio == 0.0 })
    }

    @Test fun scalabilityReportsProgressAndOnePointPerSizeAndAlgorithm() {
        val progress = mutableListOf<Int>()
        // The callback counts 1 up to SCALE_SIZES.size, and each size gives one point per
        // algorithm.
        val points = Simulator.scalability(SimConfig(messages = 2)) { progress += it }
        assertEquals((1..Simulator.SCALE_SIZES.size).toList(), progress)
        assertEquals(Simulator.SCALE_SIZES.size * 3, points.size)
        assertEquals(Simulator.SCALE_SIZES.toSet(), points.map { it.v }.toSet())
        val csv = Simulator.toCsv(Simulator.run(SimConfig(nodes = 60, messages = 2)), points)
        assertTrue(csv.startsWith("# RalleLio simulation: nodes=60"))
        assertTrue(csv.contains("\nFlooding,") && csv.contains("\nBattery-aware Dijkstra,"))
        // The scalability section's first row must be size 100 for Flooding.
        assertTrue(csv.contains("# Scalability\nV,algorithm,runtime_ms,transmissions\n100,Flooding,"))
        // With no run and no points nothing is written, not even the headers.
        assertEquals("", Simulator.toCsv(null, emptyList()))
        // A device whose locale writes a decimal comma still gets one column per header name.
        val locale = Locale.getDefault()
        // This locale formats 0.5 as 0,5, so a decimal written in the default locale would split
        // into two fields and raise the count.
        Locale.setDefault(Locale.GERMANY)
        try {
            val rows = Simulator.toCsv(Simulator.run(SimConfig(nodes = 60, messages = 2)), points).lines()
            // Result rows must have 8 fields and scalability rows 4; comment lines and blank lines
            // are not counted.
            assertEquals(listOf(8, 4), rows.filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(",").size }.distinct())
        } finally {
            // The default locale is JVM-wide, so it is put back even when an assertion fails.
            Locale.setDefault(locale)
        }
    }

    @Test fun coveragePlanRepeatsAndCarriersNeverLowerIt() {
        val input = PlanInput(areaKm2 = 1.0, appUsers = 300, carriers = 0)
        assertEquals(Coverage.plan(input), Coverage.plan(input))
        for (seed in 1L..5L) {
            val r = Coverage.plan(input.copy(seed = seed, carriers = 3))
            assertTrue(r.withCarriersPct >= r.meshPct)
            // Area 1.0 with 300 app users gives 1200 people for every seed.
            assertEquals(1200, r.peopleTotal)
        }
        val none = Coverage.plan(input.copy(gateways = 0, carriers = 0))
        // Without gateways or carriers the mesh reaches nobody, and the check allows no tolerance.
        assertEquals(0.0, none.meshPct, 0.0)
    }
}
