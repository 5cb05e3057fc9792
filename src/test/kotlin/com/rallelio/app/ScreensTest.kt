/*
 * Drives three screens through Compose on Robolectric: blocking a phone on the network screen,
 * choosing the routing algorithm in settings, and exporting the impact report. Each test opens one
 * route with launch, starts the app's mesh, clicks by visible text and then polls with waitFor
 * until settings, mesh state, the log or the toast agree, because the mesh reacts on its own
 * threads.
 */
package com.rallelio.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rallelio.algorithms.Algorithm
import com.rallelio.app.mesh.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {
    @Test fun networkBlocksAndUnblocksAPhone() {
        // A second Phone with a running mesh gives the app a neighbour to block; the finally stops
        // it so its radio does not outlive the test.
        val bala = Phone("Bala").apply { mesh.start() }
        try {
            launch(route = "network")
            app.mesh.start()
            waitFor("linked") { app.mesh.state.value.neighbours.any { it.nodeId == bala.id } }
            compose.onNodeWithText("Bala").assertExists()
            compose.onNodeWithText("Block").performClick()
            // Blocking must both record the id in settings and drop the live link, so the wait
            // checks the two together.
            waitFor("blocked") { bala.id in app.settings.current.blocked && app.mesh.state.value.neighbours.isEmpty() }
            compose.onNodeWithText("link blocked").assertExists()
            compose.onNodeWithText("Unblock").performClick()
            waitFor("unblocked") { app.settings.current.blocked.isEmpty() }
            // Unblocking only clears the setting at once; the link is formed again later, hence a
            // separate wait.
            waitFor("relinked") { app.mesh.state.value.neighbours.any { it.nodeId == bala.id } }
        } finally { bala.stop() }
    }

    @Test fun choosingBfsInSettingsReroutesTheMesh() {
        launch(route = "settings")
        app.mesh.start()
        compose.onNodeWithText("BFS (fewest hops)").performClick()
        assertEquals(Algorithm.BFS, app.settings.current.algorithm)
        waitFor("routing log") { app.mesh.log.value.any { it.text == "Routing = BFS (fewest hops)" } }
    }

    @Test fun exportReportWritesTheFigures() {
        launch(route = "impact")
        // One relayed count before export makes the report's row read 1; the file is then opened
        // from the path that follows " to " in the toast.
        app.stats.relayed()
        compose.onNodeWithText("Export report").performClick()
        waitFor("toast") { toast()?.startsWith("Saved rallelio_field_report_") == true }
        val file = File(toast()!!.substringAfter(" to "))
        assertTrue(file.name.endsWith(".md"))
        assertTrue(file.readText().contains("| Messages relayed for others | 1 |"))
    }
}
