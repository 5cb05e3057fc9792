/*
 * Robolectric tests of the home, chat and message screens. Each drives the UI through AppTest and
 * reads the messages table directly to check what was stored.
 */
package com.rallelio.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import com.rallelio.app.data.MessageEntity
import com.rallelio.app.data.MsgStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    /**
     * Reads the current contents of the messages table once, blocking the test thread.
     */
    private fun messages() = runBlocking { app.db.messages().observeAll().first() }

    @Test fun sosButtonSendsMySituation() {
        // Three people and an injury give urgency 40 + 15 + 6 = 61, which the toast repeats.
        launch { it.copy(onboarded = true, people = 3, injured = true) }
        compose.onNodeWithText("SOS message").performClick()
        waitFor("saved") { messages().isNotEmpty() }
        val m = messages().single()
        assertEquals(listOf("SOS", true, "ANY_GATEWAY", "3 people, injured", 40 + 15 + 6, MsgStatus.QUEUED),
            listOf(m.type, m.outgoing, m.dest, m.triage, m.urgency, m.status))
        waitFor("toast") { toast() == "SOS sent · urgency 61 (no GPS fix)" }
    }

    @Test fun changingPeopleChangesUrgencyAndSettings() {
        launch()
        // A default household scores 40, which falls in the MEDIUM band.
        compose.onNodeWithText("Urgency: MEDIUM 40").assertExists()
        // The "+" button raises people to 2, which adds 3 points, and the change is saved to
        // settings.
        scrollTo("+").performClick()
        compose.onNodeWithText("Urgency: MEDIUM 43").assertExists()
        assertEquals(2, app.settings.current.people)
        // Choosing roof sets water to 4, which lifts the score to 73 and the band to HIGH.
        scrollTo("roof").performClick()
        compose.onNodeWithText("Urgency: HIGH 73").assertExists()
        assertEquals(4, app.settings.current.water)
    }

    @Test fun chatSendsToItsPhoneAndIgnoresEmptyText() {
        launch(route = "chat/peer-42")
        compose.onNodeWithText("Send").performClick()
        compose.waitForIdle()
        // A short pause lets any wrongly started save reach the database before emptiness is
        // checked.
        Thread.sleep(300)
        assertTrue(messages().isEmpty())
        compose.onNodeWithText("Message").performTextInput("  Are you safe?  ")
        compose.onNodeWithText("Send").performClick()
        waitFor("chat") { messages().isNotEmpty() }
        val m = messages().single()
        // Surrounding spaces are trimmed from the text, and chat messages carry urgency 0.
        assertEquals(listOf("CHAT", "peer-42", "Are you safe?", 0), listOf(m.type, m.dest, m.text, m.urgency))
        compose.waitUntil { compose.onAllNodesWithText("Are you safe?").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun messagesListStatusAndRescueReply() {
        runBlocking {
            // Pre-stored delivered SOS with hop count, time and route, marked as dispatched with a
            // note. The test expects it to show a rescue banner.
            app.db.messages().upsert(MessageEntity("m1", "SOS", true, "me", "Me", "ANY_GATEWAY", "Water rising",
                MsgStatus.DELIVERED, 2, "me → Bala → Gopi", 2400, timestamp = 1, rescueStatus = "DISPATCHED", rescueNote = "Boat 4"))
            app.db.messages().upsert(MessageEntity("m2", "CHAT", true, "me", "Me", "3fe0364c-peer", "Are you safe?", MsgStatus.RELAYING, timestamp = 2))
        }
        // Gives the peer id a display name, so the chat destination is shown as Bala.
        app.mesh.names["3fe0364c-peer"] = "Bala"
        launch()
        // The rescue banner is below the fold and has to be scrolled into view.
        scrollTo("🚤 Rescue team on the way").assertExists()
        compose.onNodeWithText("Stay where you are. Keep this phone on.").assertExists()
        compose.onNodeWithText("Messages").performClick()
        compose.onNodeWithText("2 hop(s) · 2400 ms · me → Bala → Gopi").assertExists()
        compose.onNodeWithText("🚤 Rescue team on the way: Boat 4").assertExists()
        compose.onNodeWithText("to ANY_GATEWAY").assertExists()
        compose.onNodeWithText("to Bala").assertExists()
    }
}
