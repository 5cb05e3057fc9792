/*
 * Checks the data layer without UI or mesh: the DAOs for sent messages, the gateway inbox and
 * pending packets, SettingsRepository with its clamping on update, the StatsStore counters, and
 * the Evidence summary and report. Tests build rows from the small helpers msg and inbox, write
 * them, and read them back through each DAO's flow or getters. The assertions pin down stored
 * rules such as failing stale messages, keeping the first copy of a duplicate, and ordering
 * pending packets by priority.
 */
package com.rallelio.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.rallelio.algorithms.Algorithm
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val db by lazy { MeshDatabase.create(app) }

    /**
     * Closes the database after each test so the next one opens a new one.
     */
    @After fun close() = db.close()

    /**
     * msg makes an outgoing SOS to ANY_GATEWAY with a chosen status and timestamp; inbox makes a
     * received SOS from Asha over two hops, with flags for the cloud push and the rescue state.
     */
    private fun msg(id: String, status: String, ts: Long, outgoing: Boolean = true) =
        MessageEntity(id, "SOS", outgoing, "me", "Me", "ANY_GATEWAY", "help", status, timestamp = ts)
    private fun inbox(id: String, pushed: Boolean = false, rescue: String = "", text: String = "help") =
        InboxEntity(id, "SOS", "a", "Asha", text, null, null, 1, 2, 2, "Asha → B → me", cloudPushed = pushed, rescueStatus = rescue)

    @Test fun messagesDeliverRescueAndFailStale() = runBlocking {
        val m = db.messages()
        m.upsert(msg("q", MsgStatus.QUEUED, 100))
        m.upsert(msg("r", MsgStatus.RELAYING, 100))
        m.upsert(msg("c", MsgStatus.CARRIED, 100))
        m.upsert(msg("new", MsgStatus.QUEUED, 5000))
        m.upsert(msg("in", MsgStatus.RECEIVED, 100, outgoing = false))
        m.upsert(msg("d", MsgStatus.QUEUED, 100))
        m.markDelivered("d", 2, "me → B → C", 1500)
        m.setRescue("d", "DISPATCHED", "boat coming")
        // failStale(1000) fails outgoing rows older than 1000 that are still queued, relaying or
        // carried: q, r and c at 100 fail, new at 5000 is too recent, and the incoming RECEIVED
        // row and the delivered d keep their status.
        m.failStale(1000)
        val byId = m.observeAll().first().associateBy { it.msgId }
        assertEquals(listOf(MsgStatus.FAILED, MsgStatus.FAILED, MsgStatus.FAILED), listOf("q", "r", "c").map { byId.getValue(it).status })
        assertEquals(MsgStatus.QUEUED, byId.getValue("new").status)
        assertEquals(MsgStatus.RECEIVED, byId.getValue("in").status)
        val d = byId.getValue("d")
        assertEquals(listOf(MsgStatus.DELIVERED, 2, "me → B → C", 1500L, "DISPATCHED", "boat coming"),
            listOf(d.status, d.hopCount, d.path, d.latencyMs, d.rescueStatus, d.rescueNote))
        m.clear()
        assertNull(m.get("d"))
    }

    @Test fun inboxKeepsFirstCopyAndListsUnpushed() = runBlocking {
        val i = db.inbox()
        assertTrue(i.insert(inbox("a")) > 0)
        // A second insert with the same msgId returns -1 and leaves the first row, text help,
        // unchanged, so a copy arriving twice keeps its first version.
        assertEquals(-1L, i.insert(inbox("a", text = "second copy")))
        i.insert(inbox("pushed", pushed = true))
        i.insert(inbox("rescued", rescue = "RESCUED"))
        // notPushed leaves out rows already pushed and rows marked RESCUED, so only a remains.
        assertEquals(listOf("a"), i.notPushed().map { it.msgId })
        // setCloudStatus writes the status text and the pushed flag together; afterwards a also
        // drops out of notPushed.
        i.setCloudStatus("a", "Live alert sent ✓", true)
        assertEquals("help", i.get("a")!!.text)
        assertEquals("Live alert sent ✓", i.get("a")!!.webhookStatus)
        assertTrue(i.notPushed().isEmpty())
    }

    @Test fun pendingOrdersByPriorityThenAge() = runBlocking {
        val p = db.pending()
        assertTrue(p is PendingDao_Impl)
        assertEquals(0, p.observeCount().first())
        p.upsert(PendingPacketEntity("chat", "{}", 1050, null, 10))
        p.upsert(PendingPacketEntity("sos-late", "{}", 20, "b", 30))
        p.upsert(PendingPacketEntity("sos-early", "{}", 20, null, 20))
        // Rows sort by the third field ascending, then by the last: both SOS rows share 20 and
        // break the tie with 20 before 30, while chat's 1050 puts it last although its 10 is the
        // smallest last field.
        assertEquals(listOf("sos-early", "sos-late", "chat"), p.all().map { it.msgId })
        assertNull(p.all().first().cameFrom)
        // deleteOlderThan(20) removes only chat, whose last field 10 is below 20; sos-early at
        // exactly 20 stays, so the cut is strict.
        p.deleteOlderThan(20)
        assertEquals(listOf("sos-early", "sos-late"), p.all().map { it.msgId })
        p.delete("sos-early")
        assertEquals(1, p.observeCount().first())
        p.clear()
        assertEquals(0, p.observeCount().first())
    }

    @Test fun settingsFirstRunPersistsAndUpdateClamps() {
        val repo = SettingsRepository(app)
        val s = repo.current
        // On first run the display name is Phone- plus the first four characters of nodeId in
        // upper case.
        assertEquals("Phone-" + s.nodeId.take(4).uppercase(), s.displayName)
        assertTrue(s.cloudTopic.matches(Regex("rallelio-[a-z2-9]{6}")))
        // A second repository on the same context reads the same nodeId and topic, so first-run
        // values are written once and not regenerated.
        val again = SettingsRepository(app).current
        assertEquals(s.nodeId to s.cloudTopic, again.nodeId to again.cloudTopic)
        repo.update {
            it.copy(ttl = 500, lsaIntervalSec = 0, people = 0, water = 9, batteryOverride = 150, lang = "fr",
                displayName = "A very long name that goes on and on", cloudTopic = " My Topic!! ")
        }
        val c = repo.current
        // update clamps each field: ttl 500 becomes 64, lsaIntervalSec 0 and people 0 rise to 1,
        // water 9 falls to 4, batteryOverride 150 becomes -1 and the unknown lang fr falls back to
        // en; the name is cut to 24 characters and the topic loses spaces, punctuation and
        // capitals, giving mytopic.
        assertEquals(listOf(64, 1, 1, 4, -1, "en"), listOf(c.ttl, c.lsaIntervalSec, c.people, c.water, c.batteryOverride, c.lang))
        assertEquals(24, c.displayName.length)
        assertEquals("mytopic", c.cloudTopic)
        repo.update { it.copy(batteryOverride = 30, lang = "ta", displayName = " ") }
        // A blank name falls back to the first-run Phone- name, not to the long name just stored;
        // batteryOverride 30 lies in range and is kept.
        assertEquals(listOf(30, "ta", s.displayName), listOf(repo.current.batteryOverride, repo.current.lang, repo.current.displayName))
        app.getSharedPreferences("rallelio_settings", 0).edit().putString("algorithm", "WORMHOLE").commit()
        // An algorithm name in the stored preferences that matches no Algorithm value reads back
        // as DIJKSTRA.
        assertEquals(Algorithm.DIJKSTRA, SettingsRepository(app).current.algorithm)
    }

    @Test fun statsCountPeersOnceAndReset() {
        val stats = StatsStore(app)
        stats.relayed(); stats.relayed(); stats.alertReceived(); stats.carrierHandoff()
        stats.peerMet("b"); stats.peerMet("b"); stats.peerMet("c")
        val f = stats.stats.value
        // peerMet counts distinct ids, so b twice and c once give 2, while relayed counts every
        // call.
        assertEquals(listOf(2, 2, 1, 1), listOf(f.relayed, f.peersMet, f.alertsReceived, f.carrierHandoffs))
        assertTrue(f.since > 0)
        stats.reset()
        // reset is written through: a fresh StatsStore on the same context reads 0 peers, and the
        // existing store's flow shows 0 relayed.
        assertEquals(0, StatsStore(app).stats.value.peersMet)
        assertEquals(0, stats.stats.value.relayed)
    }

    @Test fun evidenceSummarizesAndReports() {
        fun sent(id: String, status: String, hops: Int, latency: Long?) =
            msg(id, status, 1).copy(hopCount = hops, latencyMs = latency, path = "me|B")
        val messages = listOf(
            sent("1", MsgStatus.DELIVERED, 2, 4000), sent("2", MsgStatus.DELIVERED, 1, 2000),
            sent("3", MsgStatus.DELIVERED, 3, 8000), sent("4", MsgStatus.DELIVERED, 1, 6000),
            sent("self", MsgStatus.DELIVERED, 0, 10), sent("5", MsgStatus.FAILED, 0, null),
        )
        val rx = listOf(inbox("a").copy(triage = "3 people, trapped"), inbox("b").copy(type = "SAFE", triage = "9 people"),
            inbox("c", pushed = true).copy(triage = "water at roof"))
        // Of six outgoing rows the zero-hop self delivery is left out, leaving 5 sent and 4
        // delivered, 80%; latencies 2000, 4000, 6000 and 8000 give the median (4000 + 6000) / 2 =
        // 5000, the fastest 2000 and at most 3 hops. Only c was pushed, and b's SAFE row with 9
        // people is not counted among people in received SOS.
        val e = Evidence.summarize(messages, rx, FieldStats(since = 1, relayed = 4, peersMet = 2))
        assertEquals(5, e.sosSent)
        assertEquals(4, e.sosDelivered)
        assertEquals(5000L, e.medianDeliveryMs)
        assertEquals(2000L, e.fastestDeliveryMs)
        assertEquals(3, e.maxHops)
        assertEquals(4, e.peopleInReceivedSos)
        assertEquals(1, e.uploadedAsGateway)
        assertEquals(80.0, e.deliveryRate, 1e-9)
        // With an odd count the middle value is taken: 2000, 4000, 8000 gives 4000.
        assertEquals(4000L, Evidence.summarize(messages.take(3), emptyList(), FieldStats()).medianDeliveryMs)
        val report = Evidence.report("Asha", e, messages, rx)
        assertTrue(report.contains("| SOS sent through the mesh | 5 |"))
        assertTrue(report.contains("| Confirmed delivered to a gateway | 4 (80%) |"))
        assertTrue(report.contains("| Median time SOS → control room → back | 5.0 s |"))
        // Milliseconds are shown in seconds with one decimal, and the path me|B is written as
        // me/B, keeping the table's column separators intact.
        assertTrue(report.contains("| SOS | Delivered | 2 | 4.0 s | me/B |"))
        assertTrue(report.contains("## Received as gateway"))
    }
}
