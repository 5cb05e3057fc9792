/*
 * Builds the gateway's inbox screen as one scrolling list. The inbox entries, settings and mesh
 * state are read from the view model as lifecycle-aware state, so the list rebuilds whenever any
 * of them changes. A warning banner appears first when there is no internet, and the cloud card
 * follows when cloud upload is on. A header with counts comes next, then a placeholder if the
 * inbox is empty, then one row per received SOS. The cloud card shows the channel address as a QR
 * code and as text, and its buttons either ask the view model for a test post or open the address
 * externally.
 */
package com.rallelio.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallelio.algorithms.Triage
import com.rallelio.app.data.InboxEntity
import com.rallelio.app.data.Settings
import com.rallelio.app.ui.MeshViewModel
import com.rallelio.app.ui.components.QrCode
import com.rallelio.app.ui.components.SectionCard
import com.rallelio.app.ui.theme.gatewayGreen
import com.rallelio.app.ui.theme.lowBatteryOrange
import com.rallelio.app.ui.theme.routeGold
import com.rallelio.app.ui.theme.sosRed
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun InboxScreen(vm: MeshViewModel) {
    val inbox by vm.inbox.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val state by vm.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // The formatter is rebuilt on each recomposition and shared by every row; its pattern gives
    // values like "05 Mar 14:07:09", with the month name taken from the device locale.
    val fmt = SimpleDateFormat("dd MMM HH:mm:ss", Locale.getDefault())

    // Opens a URL in an external app; a failure is returned instead of thrown.
    fun open(url: String): Result<Unit> =
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Items are emitted in this order, so the banners always sit above the header and the
        // messages.
        if (!state.hasInternet) {
            item { NoInternetBanner() }
        }
        if (settings.cloudEnabled) {
            item { CloudBanner(settings, vm, ctx) }
        }
        item { InboxHeader(inbox, settings) }
        // The header is still shown when the inbox is empty, reading "0 SOS received" above this
        // placeholder.
        if (inbox.isEmpty()) {
            item { EmptyInbox() }
        }
        // Keying rows by msgId lets Compose keep each row's state as entries are added or
        // reordered; LazyColumn rejects two items with the same key, so msgId must be unique
        // within the list.
        items(inbox, key = { it.msgId }) { item ->
            InboxItem(item, ctx, fmt)
        }
    }
}

/** The cloud card: the channel's QR code and address, a test post and a link to open it. */
@Composable
fun CloudBanner(settings: Settings, vm: MeshViewModel, context: Context) {
    // Opens the given address in an external viewer such as the browser.
    fun open(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    ContentPanel {
        SectionCard {
                val url = settings.cloudUrl
                Row(verticalAlignment = Alignment.CenterVertically) {
                    QrCode(url, Modifier.size(132.dp))
                    // The weight gives this text column all the width left over after the 132 dp
                    // code.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text("Scan to watch SOS alerts arrive live", fontWeight = FontWeight.SemiBold)
                        Text(
                            "Opens in any browser, or subscribe in the free ntfy app for push notifications.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            url.removePrefix("https://"),
                            color = sosRed,
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                Text(
                    "Control room: open dashboard/index.html and enter channel \"${settings.cloudTopic}\" to see every SOS on a live map, sorted by urgency.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Both buttons carry weight 1f, so they split the row's width evenly.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(onClick = { vm.sendCloudTest() }, modifier = Modifier.weight(1f)) { Text("POST test") }
                    // The address is read from settings when the button is clicked, so it matches
                    // the one encoded in the QR code.
                    OutlinedButton(onClick = { open(context, settings.cloudUrl) }, modifier = Modifier.weight(1f)) { Text("Open") }
                }
            }
    }
}

/** Full-width holder for a card in the inbox list. */
@Composable
fun ContentPanel(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth()) { content() }
}

@Composable
fun NoInternetBanner() {
    SectionCard {
        Text("📵 No internet: SOS received here are kept and uploaded when the connection returns.", color = lowBatteryOrange)
    }
}

@Composable
fun InboxHeader(inbox: List<InboxEntity>, settings: Settings) {
    Column {
        // The total counts every entry, whether or not it has been uploaded.
        Text("${inbox.size} SOS received", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // Only entries flagged cloudPushed are counted. With cloud upload off this number is not
        // shown, even if earlier entries were uploaded.
        val uploaded = inbox.count { it.cloudPushed }
        Text(if (settings.cloudEnabled) "$uploaded uploaded to ${settings.cloudTopic}" else "Cloud upload is off",
            style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun EmptyInbox() {
    Text("No SOS has reached this gateway yet. Keep the phone on and online.",
        color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The colour of an urgency's band. */
fun urgencyColor(urgency: Int): Color = when (Triage.band(urgency)) {
    "CRITICAL" -> sosRed
    "HIGH" -> lowBatteryOrange
    "MEDIUM" -> routeGold
    else -> gatewayGreen
}
