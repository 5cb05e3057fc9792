package com.rallelio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallelio.algorithms.ANY_GATEWAY
import com.rallelio.app.data.MessageEntity
import com.rallelio.app.data.MsgStatus
import com.rallelio.app.mesh.RescueStatus
import com.rallelio.app.ui.MeshViewModel
import com.rallelio.app.ui.components.Chip
import com.rallelio.app.ui.components.SectionCard
import com.rallelio.app.ui.theme.gatewayGreen
import com.rallelio.app.ui.theme.lowBatteryOrange
import com.rallelio.app.ui.theme.meBlue
import com.rallelio.app.ui.theme.sosRed
import com.rallelio.app.ui.tr

/** Every message sent or received, newest last; a chat opens its conversation. */
@Composable
fun MessagesScreen(vm: MeshViewModel, onOpenChat: (String) -> Unit) {
    val messages by vm.messages.collectAsStateWithLifecycle()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (messages.isEmpty()) item { Text("No messages yet.") }
        items(messages, key = { it.msgId }) { m ->
            val peer = if (m.outgoing) m.dest else m.src
            Row(if (m.type == "CHAT") Modifier.clickable { onOpenChat(peer) } else Modifier) { MessageCard(m, vm) }
        }
    }
}

@Composable
internal fun MessageCard(m: MessageEntity, vm: MeshViewModel) {
    SectionCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip(m.type, if (m.type == "CHAT") meBlue else sosRed)
            Chip(m.status, when (m.status) {
                MsgStatus.DELIVERED, MsgStatus.RECEIVED -> gatewayGreen
                MsgStatus.FAILED -> sosRed
                else -> lowBatteryOrange
            })
            Text(if (m.outgoing) "to ${if (m.dest == ANY_GATEWAY) m.dest else vm.nameOf(m.dest)}" else "from ${m.srcName}", fontWeight = FontWeight.SemiBold)
        }
        Text(m.text)
        if (m.triage.isNotBlank()) Text("👥 ${m.triage}", style = MaterialTheme.typography.bodySmall)
        if (m.status == MsgStatus.DELIVERED || m.status == MsgStatus.RECEIVED) Text(
            "${m.hopCount} hop(s)" + (m.latencyMs?.let { " · $it ms" } ?: "") + " · ${m.path}",
            style = MaterialTheme.typography.bodySmall,
        )
        if (m.rescueStatus.isNotBlank()) Text(
            "🚤 " + tr(RescueStatus.label(m.rescueStatus)) + (if (m.rescueNote.isNotBlank()) ": ${m.rescueNote}" else ""),
            color = gatewayGreen, fontWeight = FontWeight.Bold,
        )
    }
}
