/*
 * Covers the simulator screen and the gateway inbox. The simulator tests edit and reset the seed
 * field, run the comparison and the coverage planner with long waits, and read the CSV through the
 * path given in the toast. The inbox test links a Phone to the app acting as gateway, sends a
 * triaged SOS, checks the inbox entry and then uses POST test against a local NtfyServer.
 */
package com.rallelio.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.rallelio.algorithms.ANY_GATEWAY
import com.rallelio.app.mesh.PacketType
import com.rallelio.app.mesh.Phone
import com.rallelio.app.mesh.TriageInfo
import com.rallelio.stubs.NtfyServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimInboxTest : AppTest() {
    @Test fun simulatorRunsResetsAndExports() {
        launch(route = "simulator")
        compose.onNodeWithText("CSV").performClick()
        // Exporting before any run gives only a notice and writes no file.
        waitFor("nothing to export") { toast() == "Run the simulation first" }
        // The seed field is found by its current text, 42, and replaced with 7; Reset seed must
        // bring 42 back, and the CSV written later must record seed=42.
        compose.onNodeWithText("42").performTextReplacement("7")
        compose.onNodeWithText("7").assertExists()
        compose.onNodeWithText("Reset seed").performClick()
        compose.onNodeWithText("42").assertExists()
        compose.onNodeWithText("Run").performClick()
        // A full run is slow under Robolectric, so this wait gets 60 s instead of waitFor's
        // default.
        waitFor("results", 60_000) { compose.onAllNodesWithTextCount("Results") == 1 }
        scrollTo("Avg hops").assertExists()
        listOf("Flooding", "BFS", "Dijkstra").forEach { assertEquals(2, compose.onAllNodesWithTextCount(it)) } // chip and column
        scrollTo("CSV").performClick()
        waitFor("csv") { toast()?.startsWith("Saved rallelio_sim_") == true }
        assertTrue(File(toast()!!.substringAfter(" to ")).readText().contains("seed=42"))
    }

    @Test fun coveragePlannerShowsCoverage() {
        launch(route = "simulator")
        scrollTo("Plan coverage").performClick()
        waitFor("plan", 60_000) { compose.onAllNodesWithTextCount("Coverage (%) vs app users") == 1 }
        scrollTo("Plan coverage")
        // The planner's summary line mentions coverage with carriers somewhere within a longer
        // text, hence the substring match.
        compose.onNodeWithText("with carriers", substring = true).assertExists()
    }

    @Test fun inboxShowsReceivedSosAndPostTestReachesNtfy() {
        val ntfy = NtfyServer()
        val asha = Phone("Asha")
        try {
            launch(route = "inbox") { it.copy(onboarded = true, gatewayMode = true, ntfyServer = ntfy.url, cloudTopic = "flood9") }
            app.mesh.start(); asha.mesh.start()
            // The app must first be known to Asha as a node with internet; otherwise the SOS to
            // ANY_GATEWAY would only be queued.
            waitFor("gateway known") { asha.mesh.state.value.nodes.any { it.id == app.mesh.myId && it.hasInternet } }
            asha.mesh.sendMessage(PacketType.SOS, "Water rising", ANY_GATEWAY, null, null, TriageInfo(people = 4, trapped = true, urgency = 70))
            waitFor("entry") { compose.onAllNodesWithTextCount("👥 4 people, trapped") == 1 }
            scrollTo("Path: Asha → me").assertExists()
            scrollTo("POST test").performClick()
            waitFor("posted") { ntfy.topic("flood9").any { it.message.endsWith("will forward SOS alerts from the offline mesh to this channel.") } }
            waitFor("toast") { toast() == "Test alert delivered to 127.0.0.1:${ntfy.url.substringAfterLast(":").trimEnd('/')}/flood9" }
        } finally { asha.stop(); ntfy.stop() }
    }
}
