/*
 * Checks what a phone in gateway mode does with the internet: uploading a delivered SOS to the
 * ntfy topic, its -data topic and a webhook; storing and retrying a failed upload; accepting only
 * signed and fresh control-room commands; and spreading a signed alert through the mesh. Every
 * phone points at one local NtfyServer with topic flood1, and deliveredSos sets up the common
 * start, a sender linked to a gateway that already has its SOS in the inbox.
 */
package com.rallelio.app.mesh

import com.rallelio.algorithms.ANY_GATEWAY
import com.rallelio.app.data.Settings
import com.rallelio.stubs.NtfyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    private var server = NtfyServer()
    private val phones = mutableListOf<Phone>()
    /**
     * phone sets gatewayMode, the flood1 topic and both upload addresses first, then runs the
     * caller's setup, which may override any of them; each phone is recorded so stop can close it.
     */
    private fun phone(name: String, gateway: Boolean = false, setup: (Settings) -> Settings = { it }) = Phone(name) {
        setup(it.copy(gatewayMode = gateway, cloudTopic = "flood1", ntfyServer = server.url, webhookUrl = server.url + "hook"))
    }.also { phones += it }

    /**
     * server is reassigned by one test, so stop closes whichever instance is current after
     * stopping all phones.
     */
    @After fun stop() { phones.forEach { it.stop() }; server.stop() }

    /**
     * command publishes to flood1-cmd with sig set by ControlRoom.sign over the command and a
     * passphrase; a passphrase other than the default yields a signature the gateway ignores.
     */
    private fun command(cmd: Command, passphrase: String = Settings.DEFAULT_PASSPHRASE) =
        server.publish("flood1-cmd", MeshJson.encodeToString(Command.serializer(), cmd.copy(sig = ControlRoom.sign(passphrase, cmd))))

    /** A linked to gateway G; A's SOS delivered there. */
    private fun deliveredSos(): Pair<Phone, Phone> {
        val a = phone("Asha"); val g = phone("Gopi", gateway = true)
        a.mesh.start(); g.mesh.start()
        waitUntil("gateway known") { a.mesh.state.value.nodes.any { it.id == g.id && it.hasInternet } }
        a.mesh.sendMessage(PacketType.SOS, "Roof only", ANY_GATEWAY, 13.1, 80.2, TriageInfo(people = 2, urgency = 46))
        waitUntil("inbox") { g.inbox().isNotEmpty() }
        return a to g
    }

    @Test fun deliveredSosIsUploaded() {
        val (_, g) = deliveredSos()
        waitUntil("pushed") { g.inbox().single().cloudPushed }
        assertEquals("Live alert sent ✓ · Webhook ✓", g.inbox().single().webhookStatus)
        // The live alert starts with the SOS text followed by a triage line built from people = 2.
        assertTrue(server.topic("flood1").single().message.startsWith("Roof only\n👥 2 people"))
        assertTrue(server.topic("flood1-data").single().message.contains("\"from\":\"Asha\""))
        assertTrue(server.webhooks.single().let { it.first == "/hook" && it.second.contains("\"message\":\"Roof only\"") })
    }

    @Test fun failedUploadIsStoredAndRetried() {
        server.stop()
        val (_, g) = deliveredSos()
        waitUntil("failed") { g.inbox().single().webhookStatus.contains("failed") }
        assertFalse(g.inbox().single().cloudPushed)
        // The new server takes the same port the gateway was given, read from the end of its
        // ntfyServer address, so the retry reaches it with no address change.
        server = NtfyServer(g.settings.current.ntfyServer.substringAfterLast(":").trimEnd('/').toInt())
        g.settings.update { it.copy(carrierMode = true) } // a routing setting change retries the cloud
        waitUntil("retried") { g.inbox().single().cloudPushed }
        // Exactly one message arrives, so the stored SOS is sent once on retry.
        assertEquals(1, server.topic("flood1").size)
    }

    @Test fun onlySignedFreshRescueCommandsReachTheSender() {
        val (a, g) = deliveredSos()
        val msgId = g.inbox().single().msgId
        val now = System.currentTimeMillis()
        // One command is signed with the wrong passphrase and one is seven hours old; both must be
        // logged as ignored and leave the sender's rescueStatus empty.
        command(Command("RESCUED", msgId, note = "forged", ts = now), passphrase = "guess")
        command(Command("RESCUED", msgId, note = "stale", ts = now - 7 * 3600_000L))
        waitUntil("ignored") { g.mesh.log.value.count { it.text.startsWith("Ignored a control-room command") } == 2 }
        assertEquals("", a.messages().single().rescueStatus)
        command(Command(RescueStatus.DISPATCHED, msgId, note = "Boat 4 in 20 min", ts = now))
        waitUntil("rescue update") { a.messages().single().rescueStatus == RescueStatus.DISPATCHED }
        assertEquals("Boat 4 in 20 min", a.messages().single().rescueNote)
        // The accepted command updates the gateway's inbox row as well as the sender's message.
        assertEquals(RescueStatus.DISPATCHED, g.inbox().single().rescueStatus)
        // The accepted command is also echoed to the -data topic as a DISPATCHED event.
        waitUntil("event") { server.topic("flood1-data").any { it.message.contains("\"event\":\"DISPATCHED\"") } }
    }

    @Test fun signedAlertReachesEveryPhoneAndLateComers() {
        val a = phone("Asha"); val b = phone("Bala"); val g = phone("Gopi", gateway = true)
        // Asha and Gopi block each other, so the alert from the gateway must pass through Bala,
        // two hops.
        a.block(g); g.block(a)
        listOf(a, b, g).forEach { it.mesh.start() }
        waitUntil("chain") { a.linkedTo(b) && g.linkedTo(b) }
        command(Command("ALERT", title = "Dam release", text = "Move to high ground", level = "DANGER", ts = System.currentTimeMillis()))
        waitUntil("two hops") { a.mesh.state.value.latestAlert?.title == "Dam release" }
        assertEquals(1, a.stats.stats.value.alertsReceived)
        // Devi joins after the alert went out and can link only to Bala, so receiving it shows
        // that the latest alert is handed on over new links.
        val d = phone("Devi").also { it.block(a, g); it.mesh.start() }
        waitUntil("late comer") { d.stats.stats.value.alertsReceived == 1 }
        // The pause lets any repeat arrive before checking that Bala counted the alert only once.
        Thread.sleep(500)
        assertEquals(1, b.stats.stats.value.alertsReceived)
    }
}
