/*
 * Checks end-to-end routing over several phones: an SOS to ANY_GATEWAY crossing two hops and
 * coming back acknowledged, waiting in the pending table until a gateway links, being handed to a
 * carrier and later uploaded, a chat to one phone, a gateway with another passphrase, and the
 * algorithm chosen in settings. Most tests build the chain A–B–C, where mutual blocking forces
 * traffic through B, and then poll message status, inbox rows, the pending count and the mesh log.
 */
package com.rallelio.app.mesh

import com.rallelio.algorithms.ANY_GATEWAY
import com.rallelio.algorithms.Algorithm
import com.rallelio.algorithms.Triage
import com.rallelio.app.data.MsgStatus
import com.rallelio.app.data.Settings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutingMeshTest {
    private val phones = mutableListOf<Phone>()
    private fun phone(name: String, setup: (Settings) -> Settings = { it }) = Phone(name, setup).also { phones += it }
    /**
     * One triage value for all SOS tests: three people, injured, with urgency from Triage.urgency
     * on BASE_SOS, so the gateway's stored urgency can be compared exactly.
     */
    private val triage = TriageInfo(people = 3, injured = true, urgency = Triage.urgency(Triage.BASE_SOS, 3, injured = true))

    @After fun stop() = phones.forEach { it.stop() }

    /** A–B–C in a chain: A and C block each other. */
    private fun chain(gateway: Boolean = true): Triple<Phone, Phone, Phone> {
        val a = phone("Asha"); val b = phone("Bala"); val c = phone("Chitra") { it.copy(gatewayMode = gateway) }
        a.block(c); c.block(a)
        phones.forEach { it.mesh.start() }
        // Only links to B are awaited; A and C never link because of the blocks.
        waitUntil("chain") { a.linkedTo(b) && c.linkedTo(b) }
        return Triple(a, b, c)
    }

    @Test fun sosCrossesTwoHopsToGatewayAndIsAcked() {
        val (a, b, c) = chain()
        // A must know C as a node with internet before sending; otherwise the SOS would only be
        // kept pending.
        waitUntil("route to gateway") { a.mesh.state.value.nodes.any { it.id == c.id && it.hasInternet } }
        a.mesh.sendMessage(PacketType.SOS, "Water rising", ANY_GATEWAY, 13.08, 80.27, triage)
        waitUntil("inbox") { c.inbox().isNotEmpty() }
        val row = c.inbox().single()
        // The gateway stores the path from its own side ending in me, with 2 hops and the triage
        // line for three injured people.
        assertEquals(listOf("Asha", "Water rising", 2, "Asha → Bala → me", "3 people, injured", triage.urgency),
            listOf(row.srcName, row.text, row.hopCount, row.path, row.triage, row.urgency))
        waitUntil("ack") { a.messages().singleOrNull()?.status == MsgStatus.DELIVERED }
        val m = a.messages().single()
        assertEquals(2, m.hopCount)
        // After the ack the sender's copy shows the same two hops from its own side, and B counts
        // exactly one relay.
        assertEquals("me → Bala → Chitra", m.path)
        assertEquals(1, b.stats.stats.value.relayed)
    }

    @Test fun sosWaitsWithoutGatewayAndGoesOutWhenOneLinks() {
        val a = phone("Asha"); val b = phone("Bala")
        a.mesh.start(); b.mesh.start()
        waitUntil("link") { a.linkedTo(b) }
        a.mesh.sendMessage(PacketType.SOS, "Help", ANY_GATEWAY, null, null, triage)
        // With no gateway anywhere the SOS stays QUEUED with one pending row.
        waitUntil("kept") { runBlocking { a.db.pending().observeCount().first() } == 1 }
        assertEquals(MsgStatus.QUEUED, a.messages().single().status)
        val g = phone("Gopi") { it.copy(gatewayMode = true) }
        // Gopi and Asha block each other, so the kept SOS must travel through Bala once Gopi
        // links; afterwards the pending row is gone.
        g.block(a); a.block(g)
        g.mesh.start()
        waitUntil("delivered") { g.inbox().size == 1 && a.messages().singleOrNull()?.status == MsgStatus.DELIVERED }
        assertEquals(0, runBlocking { a.db.pending().observeCount().first() })
        assertEquals("Asha → Bala → me", g.inbox().single().path)
    }

    @Test fun carrierTakesSosOutOfDeadZone() {
        val a = phone("Asha"); val k = phone("Boat") { it.copy(carrierMode = true) }
        a.mesh.start(); k.mesh.start()
        waitUntil("carrier known") { a.linkedTo(k) && a.mesh.state.value.nodes.any { it.id == k.id } }
        Thread.sleep(300)
        a.mesh.sendMessage(PacketType.SOS, "Trapped on roof", ANY_GATEWAY, null, null, triage)
        // With a carrier but no gateway the SOS becomes CARRIED and counts one handoff, and the
        // boat keeps it as one pending packet.
        waitUntil("handed") { a.messages().singleOrNull()?.status == MsgStatus.CARRIED }
        assertEquals(1, a.stats.stats.value.carrierHandoffs)
        waitUntil("carried") { runBlocking { k.db.pending().observeCount().first() } == 1 }
        k.settings.update { it.copy(gatewayMode = true) } // the boat reaches signal
        // Once the boat is a gateway it uploads the carried SOS, and the ack must travel back so A
        // sees DELIVERED.
        waitUntil("uploaded") { k.inbox().size == 1 && a.messages().singleOrNull()?.status == MsgStatus.DELIVERED }
    }

    @Test fun chatReachesOnePhoneAsReceived() {
        val (a, _, c) = chain(gateway = false)
        // links holds node-id pairs; waiting for one that contains C ensures A knows a route to C
        // before the chat is sent.
        waitUntil("route to C") { a.mesh.state.value.links.any { c.id in it.toList() } }
        a.mesh.sendMessage(PacketType.CHAT, "Are you safe?", c.id, null, null)
        waitUntil("chat") { c.messages().isNotEmpty() }
        val m = c.messages().single()
        // At C the chat is stored among messages as incoming with status RECEIVED.
        assertEquals(listOf("CHAT", false, "Asha", "Are you safe?", MsgStatus.RECEIVED), listOf(m.type, m.outgoing, m.srcName, m.text, m.status))
        waitUntil("chat acked") { a.messages().singleOrNull()?.status == MsgStatus.DELIVERED }
    }

    @Test fun otherPassphraseCannotReadSos() {
        val a = phone("Asha"); val g = phone("Gopi") { it.copy(gatewayMode = true, passphrase = "other-district") }
        a.mesh.start(); g.mesh.start()
        waitUntil("gateway known") { a.mesh.state.value.nodes.any { it.id == g.id && it.hasInternet } }
        a.mesh.sendMessage(PacketType.SOS, "Help", ANY_GATEWAY, null, null, triage)
        // A gateway on another passphrase cannot open the SOS: it logs the failure, keeps nothing
        // in its inbox, and the sender stays RELAYING with no ack.
        waitUntil("refused") { g.mesh.log.value.any { it.text.contains("could not be opened") } }
        assertTrue(g.inbox().isEmpty())
        assertEquals(MsgStatus.RELAYING, a.messages().single().status)
    }

    @Test fun algorithmChosenInSettingsIsUsed() {
        val (a, _, _) = chain()
        a.settings.update { it.copy(algorithm = Algorithm.BFS) }
        // The settings change is logged before sending, and the forwarding entry names the chosen
        // algorithm in brackets at its end.
        waitUntil("log") { a.mesh.log.value.any { it.text == "Routing = BFS (fewest hops)" } }
        a.mesh.sendMessage(PacketType.SOS, "Help", ANY_GATEWAY, null, null, triage)
        waitUntil("forward") { a.mesh.log.value.any { it.kind == LogKind.ROUTE && it.text.endsWith("(BFS (fewest hops))") } }
    }
}
