/*
 * Renders a static about page in Jetpack Compose that scrolls vertically. AboutScreen lays out a
 * title, an intro paragraph, a row of three stat tiles, three titled sections and a footer, and
 * the private helpers Stat, Step and Bullet build the rows. Apart from the scroll position, no
 * state is read or changed, so every recomposition draws the same content. The helpers only
 * arrange text, shape and colour. All wording comes from string literals in AboutScreen.
 */
package com.rallelio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rallelio.app.ui.components.SectionCard
import com.rallelio.app.ui.theme.sosRed

@Composable
fun AboutScreen() {
    // rememberScrollState keeps the scroll offset across recompositions. Without remember, the
    // list would jump back to the top whenever the screen redraws.
    val scroll = rememberScrollState()
    // verticalScroll comes before padding, so the 16dp inset scrolls along with the content
    // instead of staying fixed around the viewport. spacedBy adds 12dp between each direct child
    // of the column.
    Column(
        modifier = Modifier.verticalScroll(scroll).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("RalleLio", color = sosRed, fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.headlineMedium)
        Text(
            "India's offline disaster-response network. When cyclones and floods take down " +
                "towers, an SOS still reaches the district control room, and help gets back to " +
                "the person who asked for it.",
            style = MaterialTheme.typography.bodyLarge,
        )

        // Headline stats
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each of the three tiles has weight 1f, so they split the row width equally after the
            // two 8dp gaps. For example, a 344dp row gives (344 − 16) / 3 ≈ 109dp per tile.
            Stat("₹0", "extra hardware", Modifier.weight(1f))
            Stat("147×", "fewer radio sends than flooding", Modifier.weight(1f))
            Stat("2-way", "SOS out, help back in", Modifier.weight(1f))
        }

        // Steps are numbered by the literal passed in, not by their position. If these calls are
        // reordered, the numbers must be changed by hand. The first and last steps get their own
        // colours, and the middle three share the theme primary.
        SectionCard(title = "How it works") {
            Step(1, sosRed, "Signal", "Nearby phones form a Kerala-wide mesh over Wi-Fi Direct (Companion Device Pairing for background reliability, NAN on capable chipsets). The victim's phone is alive: baro + ambient-light heuristics detect trapped/submerged state.")
            Step(2, MaterialTheme.colorScheme.primary, "Connect + identify",
                "Each phone advertises a rotating pseudonym rooted in a locally-held SOS key (HMAC chain → ECDH). No phone number, no account, no central registry. A victim identifies anonymously by declaring it and receiving a bloom-filter PoP — no phone/OTP/server needed.")
            Step(3, MaterialTheme.colorScheme.primary, "Gossip outward",
                "SOS and ACK packets flood across the mesh in parallel (Carrier v2) with a neighbour bloom filter — an 8-hop coverage radius far past any phone's face-to-face view. Every hop re-broadcasts.")
            Step(4, MaterialTheme.colorScheme.primary, "Relay to command",
                "Any bridge phone with internet publishes to MQTT (4G or BLE IP-over-BLE tether fallback). The command dashboard ingests (idempotent, anomaly-gated), dedupes, generates hashed-quantized 5-char codes, and escalates to CRITICAL when clustered.")
            Step(5, MaterialTheme.colorScheme.error, "Answer help back",
                "One tap marks Safe + pushes an ACK keyed to the victim's code; it gossips the mesh back to the sleeping phone, which wakes up with a full-screen 'YOU ARE SAFE' and a vibration pattern.")
        }
        // Each Bullet holds one paragraph. Long text wraps inside its own Text, beside the marker.
        SectionCard(title = "Why it is different") {
            Bullet("Meshtastic already sends LoRa text across a mesh (not an SOS product). FEMA IPAWS is SMS broadcast (not two-way). Training apps are simulators. RalleLio is the only one combining offline mesh signaling + gossip + anonymous identification + ACK + command dashboard.")
            Bullet("Target context: coastal disaster corridor (Andhra, Tamil Nadu, Odisha) during floods/cyclones when people stay indoors / get trapped — people with no cell coverage and no time to learn new apps.")
            Bullet("Facility Continuity Ledger (FCL) demo: slide a damage severity slider, hit 'Activate overage'. Sensor-derived arrivals cross-verify against a PoP bloom-filter snapshot. A circuit breaker trips on 'shift ended, zero arrivals'. The public ledger logs 'O-017: 0→100% (within N min)' to /public/cases.")
        }
        SectionCard(title = "Privacy and safety") {
            Bullet("No victim name, phone number, or clear location is ever sent over MQTT or stored in the database. Phones broadcast rotating ephemeral pseudonyms; codes are a one-way hash of those pseudonyms.")
            Bullet("Mist-sniffer defense: HMAC chain → pseudonyms are non-linkable without the key. ECDH x25519 (RFC 7748) keypairs negotiated over BLE GATT (LE Secure Connections pins the raw key per MITM-relayed link).")
            Bullet("'Emergency info alerts' allows Do Not Disturb bypass (SosMessagingService) — use for control-room alerts only. Permissions are user-reviewed (see Permissions).")
        }
        // onSurfaceVariant with bodySmall makes the footer read as secondary text below the
        // sections.
        Text(
            "Built for the SevaFirst Innovation Challenge · Theme: Surakshit Bharat",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun Stat(big: String, small: String, modifier: Modifier) {
    // The caller's modifier comes first, so the weight set by the parent Row still applies.
    // background is applied before padding, so the rounded 14dp fill also covers the 12dp inner
    // margin.
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A fixed 24sp size is used instead of a typography style, so every tile's figure has the
        // same size. horizontalAlignment centres each Text within the tile. TextAlign.Center also
        // centres the lines of a caption that wraps.
        Text(big, color = sosRed, fontWeight = FontWeight.Black, fontSize = 24.sp)
        Text(small, style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

@Composable private fun Bullet(text: String) {
    // Top alignment keeps the marker level with the first line when the text wraps onto several
    // lines.
    Row(verticalAlignment = Alignment.Top) {
        Text("•  ", color = sosRed, fontWeight = FontWeight.Bold)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable private fun Step(n: Int, color: Color,
                              title: String, body: String) {
    Row(verticalAlignment = Alignment.Top) {
        // A 28dp box with a CircleShape background draws the numbered badge. contentAlignment
        // centres the white digits inside the disc.
        Box(Modifier.size(28.dp).background(color, CircleShape),
            contentAlignment = Alignment.Center) {
            Text("$n", color = Color.White,
                fontWeight = FontWeight.Bold)
        }
        // The 12dp spacer separates the badge from the text column. The column takes the remaining
        // width, so the title and body wrap beside the badge rather than under it.
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(body, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
