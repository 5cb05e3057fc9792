/*
 * Unit tests that check forwarding decisions, urgency scoring and bands, expiry of the duplicate
 * cache, and ordering of the packet queue. They use small in-memory graphs. Each test builds its
 * own ForwardingEngine, except where duplicate detection is under test, because one engine
 * remembers the ids it has already seen.
 */
package com.rallelio.algorithms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ForwardingTest {
    /**
     * Chain A–B–C where only C has internet. A and B are added by their edges.
     */
    private val chain = Graph().addNode("C", hasInternet = true).addEdge("A", "B").addEdge("B", "C")
    /**
     * Default packet m1 from A to any gateway, with TTL 5, and A already on its path.
     */
    private fun header(id: String = "m1", dest: String = ANY_GATEWAY, ttl: Int = 5, hops: List<String> = listOf("A")) =
        PacketHeader(id, "A", dest, ttl, hops)

    @Test fun forwardsAlongRouteAndDeliversAtGateway() {
        val engine = ForwardingEngine(BfsStrategy)
        // At relay B the TTL drops from 5 to 4, B is appended to the path, and C is the only next
        // hop.
        val atB = engine.onReceive(chain, "B", false, header(), "A")
        assertEquals(Decision.Forward(listOf("C"), 4, listOf("A", "B")), atB)
        // A gateway receiving an any-gateway packet delivers it, and so does the named
        // destination.
        assertEquals(Decision.Deliver, ForwardingEngine(BfsStrategy).onReceive(chain, "C", true, header(), "B"))
        assertEquals(Decision.Deliver, ForwardingEngine(BfsStrategy).onReceive(chain, "B", false, header(dest = "B"), "A"))
    }

    @Test fun sourceKeepsTtlAndDuplicateIsDropped() {
        val engine = ForwardingEngine(BfsStrategy)
        // A packet sent from A with no sender keeps its TTL of 5 and puts A on the path.
        val first = engine.onReceive(chain, "A", false, header(hops = emptyList()), null)
        assertEquals(Decision.Forward(listOf("B"), 5, listOf("A")), first)
        // The same engine sees id m1 again and drops it, even with an unchanged header.
        assertEquals(Decision.Drop("duplicate"), engine.onReceive(chain, "A", false, header(hops = emptyList()), null))
    }

    @Test fun ttlExpiresOnReceive() {
        // A TTL of 1 reaches 0 on receipt, so B drops the packet instead of forwarding it.
        assertEquals(Decision.Drop("ttl expired"), ForwardingEngine(BfsStrategy).onReceive(chain, "B", false, header(ttl = 1), "A"))
    }

    @Test fun storesWhenNoNextHopIsLeft() {
        val cut = Graph().addEdge("A", "B").addNode("Z", hasInternet = true)
        // Z is a gateway but cannot be reached, so B keeps the packet, with TTL 4 and its path,
        // instead of dropping it.
        assertEquals(Decision.Store(4, listOf("A", "B")), ForwardingEngine(BfsStrategy).onReceive(cut, "B", false, header(), "A"))
    }

    @Test fun neverRevisitsNodesOnThePath() {
        val ring = Graph().addEdge("A", "B").addEdge("B", "C").addEdge("B", "D")
        // Flooding at B skips sender A and also C, which is already on the path, so only D is
        // left.
        val d = ForwardingEngine(FloodingStrategy).onReceive(ring, "B", false, header(dest = "X", hops = listOf("C", "A")), "A")
        assertEquals(Decision.Forward(listOf("D"), 4, listOf("C", "A", "B")), d)
    }

    @Test fun triageScoresBandsAndQueues() {
        assertEquals(40, Triage.urgency(Triage.BASE_SOS))
        assertEquals(40 + 15 + 12 + 6 + 8, Triage.urgency(Triage.BASE_SOS, people = 3, elderly = true, trapped = true, water = 2))
        assertEquals(15 + 30 + 15, Triage.urgency(Triage.BASE_SUPPLIES, people = 40, water = 9))
        assertEquals(100, Triage.urgency(Triage.BASE_MEDICAL, 6, true, true, true, true, true, 4))
        // Band lower bounds sit at 30, 50 and 75. A score of 29 is still LOW.
        assertEquals(listOf("LOW", "MEDIUM", "HIGH", "CRITICAL"), listOf(29, 30, 50, 75).map(Triage::band))
        assertEquals(20, Triage.queueKey(false, 80))
        assertEquals(1100, Triage.queueKey(true, -5))
    }

    @Test fun duplicateCacheExpires() {
        val cache = DuplicateCache(ttlMs = 1000)
        // Entries live for 1000 ms. At exactly 1000 the id still counts as seen, and by 2001 it
        // has expired and can be marked again.
        assertTrue(cache.markIfNew("x", now = 0))
        assertFalse(cache.markIfNew("x", now = 1000))
        assertTrue(cache.contains("x", now = 1000))
        assertFalse(cache.contains("x", now = 2001))
        assertTrue(cache.markIfNew("x", now = 2001))
        assertTrue(cache.markIfNew("y", now = 5000)) // sweeps the old x
        // Only y remains after x is swept.
        assertEquals(1, cache.size())
    }

    @Test fun priorityQueueOrdersByPriorityThenArrival() {
        // The priority is the pair's number, and a lower number is polled first.
        val q = PacketPriorityQueue<Pair<String, Int>> { it.second }
        listOf("chat" to 1000, "sos1" to 10, "med" to 30, "sos2" to 10).forEach(q::offer)
        // sos1 and sos2 tie at 10 and come out in arrival order. An empty queue polls null.
        assertEquals(listOf("sos1", "sos2", "med", "chat"), List(4) { q.poll()!!.first })
        assertNull(q.poll())
    }
}
