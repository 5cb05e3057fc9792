/*
 * Unit tests that compare BFS, Dijkstra and flooding route choices on small graphs, plus the cycle
 * handling of RouteTable and edge bookkeeping in Graph.
 */
package com.rallelio.algorithms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RoutingTest {
    /** A–B–G is short but B is nearly flat; A–C–D–G is a hop longer through charged phones. */
    private fun lowBatteryWorld() = Graph()
        .addNode("A").addNode("B", battery = 5).addNode("C").addNode("D").addNode("G", hasInternet = true)
        .addEdge("A", "B").addEdge("B", "G").addEdge("A", "C").addEdge("C", "D").addEdge("D", "G")

    @Test fun bfsTakesFewestHopsToNearestGateway() {
        // G1 is two hops from A and G2 is three, so fewest hops picks G1.
        val g = Graph().addNode("G1", hasInternet = true).addNode("G2", hasInternet = true)
            .addEdge("A", "B").addEdge("B", "G1").addEdge("A", "X").addEdge("X", "Y").addEdge("Y", "G2")
        assertEquals(listOf("A", "B", "G1"), BfsStrategy.route(g, "A", ANY_GATEWAY))
        assertEquals(listOf("B"), BfsStrategy.nextHops(g, "A", ANY_GATEWAY, null))
        // A node that is already a gateway has no next hop toward a gateway.
        assertEquals(emptyList<String>(), BfsStrategy.nextHops(g, "G1", ANY_GATEWAY, null))
    }

    @Test fun dijkstraAvoidsLowBatteryRelay() {
        val g = lowBatteryWorld()
        assertEquals(listOf("A", "B", "G"), BfsStrategy.route(g, "A", ANY_GATEWAY))
        // With default cost parameters, the extra hop through charged phones costs less than
        // relaying through B at 5% battery.
        assertEquals(listOf("A", "C", "D", "G"), DijkstraStrategy().route(g, "A", ANY_GATEWAY))
        // With no battery or RTT weight it is plain fewest hops again.
        assertEquals(listOf("A", "B", "G"), DijkstraStrategy(CostParams(0.0, 0.0, 1.0)).route(g, "A", ANY_GATEWAY))
        // The DIJKSTRA enum entry's strategy behaves like the default DijkstraStrategy and starts
        // the charged path at C.
        assertEquals(listOf("C"), Algorithm.DIJKSTRA.strategy().nextHops(g, "A", ANY_GATEWAY, null))
    }

    @Test fun dijkstraWeighsRtt() {
        val g = Graph().addNode("G", hasInternet = true)
            .addEdge("A", "B", 400.0).addEdge("B", "G", 400.0).addEdge("A", "C", 10.0).addEdge("C", "G", 10.0)
        assertEquals(listOf("A", "C", "G"), DijkstraStrategy(CostParams(alpha = 10.0)).route(g, "A", ANY_GATEWAY))
    }

    @Test fun floodingSendsToEveryNeighbourButSender() {
        val g = Graph().addEdge("A", "B").addEdge("A", "C").addEdge("A", "D")
        // Flooding skips only the sender B.
        assertEquals(setOf("C", "D"), FloodingStrategy.nextHops(g, "A", ANY_GATEWAY, "B").toSet())
        assertEquals(listOf("A", "B"), FloodingStrategy.route(g, "A", "B"))
    }

    @Test fun unreachableGivesEmptyPath() {
        val g = Graph().addEdge("A", "B").addNode("Z", hasInternet = true)
        assertEquals(emptyList<String>(), BfsStrategy.route(g, "A", ANY_GATEWAY))
        assertEquals(emptyList<String>(), DijkstraStrategy().route(g, "A", "nobody"))
        // A and B point at each other, so following the pointers never reaches G, and pathFrom
        // returns empty instead of looping.
        val table = RouteTable(mapOf("A" to "B", "B" to "A"), mapOf("A" to 1.0, "B" to 1.0), emptyMap(), setOf("G"))
        assertEquals(emptyList<String>(), table.pathFrom("A")) // cycling pointers
        // A gateway's path from itself is just itself.
        assertEquals(listOf("G"), RouteTable(emptyMap(), mapOf("G" to 0.0), emptyMap(), setOf("G")).pathFrom("G"))
    }

    @Test fun graphKeepsEdgesUndirectedAndRemovesBothSides() {
        // The self-loop A–A is not counted, so only A–B and B–C make two edges, and 80 is the
        // larger of their RTTs.
        val g = Graph().addEdge("A", "B", 30.0).addEdge("B", "C", 80.0).addEdge("A", "A")
        assertEquals(2, g.edgeCount())
        assertEquals(80.0, g.maxRtt(), 0.0)
        // Removing B clears both of its edges, including the side stored under A.
        g.removeNode("B")
        assertEquals(0, g.edgeCount())
        assertTrue(g.neighbours("A").isEmpty())
    }
}
