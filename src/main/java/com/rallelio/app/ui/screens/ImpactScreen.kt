package com.rallelio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallelio.app.data.Evidence
import com.rallelio.app.ui.MeshViewModel
import com.rallelio.app.ui.components.SectionCard

/** The field-trial figures, with the Markdown report export and a counter reset. */
@Composable
fun ImpactScreen(vm: MeshViewModel) {
    val messages by vm.messages.collectAsStateWithLifecycle()
    val inbox by vm.inbox.collectAsStateWithLifecycle()
    val stats by vm.fieldStats.collectAsStateWithLifecycle()
    val e = Evidence.summarize(messages, inbox, stats)
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionCard("Field trial") {
            listOf(
                "SOS sent through the mesh" to "${e.sosSent}",
                "Confirmed delivered" to "${e.sosDelivered} (${"%.0f".format(e.deliveryRate)}%)",
                "Median round trip" to (e.medianDeliveryMs?.let { Evidence.secs(it) } ?: "–"),
                "Fastest delivery" to (e.fastestDeliveryMs?.let { Evidence.secs(it) } ?: "–"),
                "Average / maximum hops" to "${"%.1f".format(e.avgHops)} / ${e.maxHops}",
                "Rescue updates received" to "${e.rescueUpdatesReceived}",
                "SOS received as gateway" to "${e.receivedAsGateway} (${e.uploadedAsGateway} uploaded)",
                "People in received SOS" to "${e.peopleInReceivedSos}",
                "Messages relayed for others" to "${e.relayed}",
                "Distinct phones met" to "${e.peersMet}",
                "Control-room alerts" to "${e.alertsReceived}",
                "Rescue-carrier handoffs" to "${e.carrierHandoffs}",
            ).forEach { (k, v) ->
                Row {
                    Text(k, Modifier.weight(1f))
                    Text(v, fontWeight = FontWeight.Bold)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.exportEvidence() }) { Text("Export report") }
            OutlinedButton(onClick = { vm.resetFieldStats() }) { Text("Reset counters") }
        }
    }
}
