/*
 * Draws the mesh as a force-laid-out graph with animated transmission dots, lists the phones found
 * with chat and block controls, and shows the newest routing log lines. Node and link data come
 * from vm.state. Flights arrive on vm.flights and are stamped with their arrival time. A 50 ms
 * ticker advances the shared clock `now` and drops flights older than FLIGHT_MS. Each
 * recomposition turns `now - arrival` into the dot's progress along its link.
 */
package com.rallelio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallelio.app.mesh.Flight
import com.rallelio.app.ui.MeshViewModel
import com.rallelio.app.ui.components.ActiveDot
import com.rallelio.app.ui.components.DrawNode
import com.rallelio.app.ui.components.ForceLayout
import com.rallelio.app.ui.components.GraphCanvas
import com.rallelio.app.ui.components.SectionCard
import com.rallelio.app.ui.theme.gatewayGreen
import com.rallelio.app.ui.theme.lowBatteryOrange
import com.rallelio.app.ui.theme.meBlue
import com.rallelio.app.ui.theme.routeGold
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Lifetime of one transmission dot, and the span its progress runs over: a flight received 350 ms
 * ago is drawn halfway, at 350 / 700 = 0.5.
 */
private const val FLIGHT_MS = 700L

/** The map of known phones and links with transmissions in flight, the phones found, and the routing log. */
@Composable
fun NetworkScreen(vm: MeshViewModel, onOpenChat: (String) -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    val log by vm.log.collectAsStateWithLifecycle()
    // Snapshot list of (arrival time, flight) pairs, so adding or pruning an entry recomposes the
    // map.
    val flights = remember { mutableStateListOf<Pair<Long, Flight>>() }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Stamps each flight with the wall-clock time it reached the screen. The animation is measured
    // from that time, not from when the flight was sent.
    LaunchedEffect(vm) { vm.flights.collect { flights += System.currentTimeMillis() to it } }
    // Ticker that redraws about 20 times a second while flights are shown, and prunes flights
    // whose age passes FLIGHT_MS. Both effects are keyed on vm, so they restart if a different
    // view model is passed.
    LaunchedEffect(vm) {
        while (true) {
            delay(50)
            now = System.currentTimeMillis()
            flights.removeAll { now - it.first > FLIGHT_MS }
        }
    }
    val ids = state.nodes.map { it.id }
    // Maps each node id to its position in state.nodes. Edges and dots refer to nodes by this
    // index, and the layout returns positions in the same order.
    val index = ids.withIndex().associate { (i, id) -> id to i }
    // Links whose ends are not both among the known nodes are dropped rather than drawn to
    // nowhere.
    val edges = state.links.mapNotNull { (a, b) -> index[a]?.let { x -> index[b]?.let { y -> x to y } } }
    // The layout is recomputed only when the id list or edge list changes by value, so the nodes
    // do not jump on every tick of `now`.
    val positions = remember(ids, edges) { ForceLayout.layout(ids, edges) }
    val nodes = state.nodes.mapIndexed { i, n ->
        DrawNode(
            positions[i].first, positions[i].second,
            when {
                // The first matching case wins: my own phone is always blue even if it has
                // internet, and a gateway is green even below 20% battery.
                n.id == state.myId -> meBlue
                n.hasInternet -> gatewayGreen
                n.battery < 20 -> lowBatteryOrange
                else -> Color(0xFF78909C)
            },
            label = if (n.id == state.myId) "me" else vm.nameOf(n.id),
            radius = if (n.id == state.myId || n.hasInternet) 12f else 9f,
            ring = n.id == state.myId,
        )
    }
    // A flight whose sender or receiver is not on the map gets no dot. Progress is clamped to 0..1
    // so a dot never overshoots its link before it is pruned.
    val dots = flights.mapNotNull { (at, f) ->
        val from = index[f.from] ?: return@mapNotNull null
        val to = index[f.to] ?: return@mapNotNull null
        ActiveDot(from, to, ((now - at).toFloat() / FLIGHT_MS).coerceIn(0f, 1f), routeGold, big = f.type.isUserMessage)
    }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionCard("Mesh map") {
            GraphCanvas(Modifier.fillMaxWidth().aspectRatio(1f), nodes, edges, active = dots)
            Text("${state.nodes.size} phone(s) · ${state.links.size} link(s) · battery ${state.battery}%" +
                if (state.isGateway()) " · this phone is a gateway" else "", style = MaterialTheme.typography.bodySmall)
        }
        SectionCard("Phones nearby") {
            if (state.peers.isEmpty()) Text("No phones found yet.")
            state.peers.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.name, fontWeight = FontWeight.SemiBold)
                        Text(
                            when {
                                p.blocked -> "link blocked"
                                // RTT is shown rounded to whole milliseconds and left out while it
                                // is unknown.
                                p.connected -> "linked" + (p.rttMs?.let { " · RTT %.0f ms".format(it) } ?: "")
                                else -> "found"
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    TextButton(onClick = { onOpenChat(p.nodeId) }) { Text("Chat") }
                    // Flips the peer's current block state, so the same button blocks and
                    // unblocks.
                    OutlinedButton(onClick = { vm.setLinkBlocked(p.nodeId, !p.blocked) }) {
                        Text(if (p.blocked) "Unblock" else "Block")
                    }
                }
            }
        }
        SectionCard("Routing log") {
            // Kept across recompositions so the formatter is not rebuilt on every tick. Locale.US
            // gives the same 24-hour digits on every device.
            val fmt = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
            // Shows at most the last 60 entries, newest at the top.
            log.takeLast(60).asReversed().forEach {
                Text("${fmt.format(Date(it.time))}  ${it.text}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
