/*
 * Checks the radio layer between two phones: linking both ways, learning each other's names,
 * measuring round-trip time, relinking after a radio restart, refusing and dropping a blocked
 * peer, and taking up a renamed peer from its new advertisement. phone starts each mesh as soon as
 * it creates the phone, and stop ends them all after each test.
 */
package com.rallelio.app.mesh

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    private val phones = mutableListOf<Phone>()
    private fun phone(name: String) = Phone(name).also { phones += it; it.mesh.start() }

    @After fun stop() = phones.forEach { it.stop() }

    @Test fun phonesLinkLearnNamesAndMeasureRtt() {
        val a = phone("Asha"); val b = phone("Bala")
        waitUntil("link") { a.linkedTo(b) && b.linkedTo(a) }
        assertEquals("Bala", a.mesh.nameOf(b.id))
        assertEquals("Asha", b.mesh.nameOf(a.id))
        // The round-trip time is filled in only some time after the link appears, so it has its
        // own wait.
        waitUntil("rtt") { a.mesh.state.value.neighbours.single().rttMs != null }
        a.mesh.restartRadio()
        waitUntil("relink") { a.linkedTo(b) }
        // The relink after restartRadio counts as the same peer, so peersMet stays 1 and no second
        // neighbour entry appears.
        assertEquals(1, a.stats.stats.value.peersMet)
        assertEquals(1, a.mesh.state.value.neighbours.size)
        waitUntil("log") { a.mesh.log.value.any { it.kind == LogKind.LINK && it.text.contains("Connected to Bala") } }
    }

    @Test fun blockedPhoneIsRefusedAndDroppedUntilUnblocked() {
        val a = phone("Asha"); val b = phone("Bala")
        waitUntil("link") { a.linkedTo(b) }
        a.block(b)
        waitUntil("drop") { !a.linkedTo(b) && !b.linkedTo(a) }
        Thread.sleep(2500) // B keeps asking; A refuses
        assertFalse(a.linkedTo(b) || b.linkedTo(a))
        // The blocked phone still appears among discovered peers, marked blocked, while no link
        // exists.
        assertEquals(true, a.mesh.state.value.peers.single { it.nodeId == b.id }.blocked)
        a.settings.update { it.copy(blocked = emptySet()) }
        waitUntil("relink") { a.linkedTo(b) && b.linkedTo(a) }
    }

    @Test fun nameChangeIsAdvertisedAgain() {
        val a = phone("Asha"); val b = phone("Bala")
        a.block(b) // no link, so the new name can only come from the new advertisement
        waitUntil("found") { a.mesh.state.value.peers.any { it.nodeId == b.id } }
        b.settings.update { it.copy(displayName = "Bala boat") }
        // Only the advertisement can carry the new name here, so the wait shows that a name change
        // is advertised again.
        waitUntil("new name") { a.mesh.nameOf(b.id) == "Bala boat" }
    }
}
