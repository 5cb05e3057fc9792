/*
 * Renders one received SOS inbox entry as a card. The card has a header row with the type chip, an
 * optional urgency chip, the sender and the received time, followed by the message, optional
 * rescue and triage lines, then location, send time, hop count, path and webhook status. When the
 * entry has both coordinates, a button opens the position in a map app. The caller supplies the
 * context and date formatter, and InboxItem hosts the private content inside SectionCard.
 */
package com.rallelio.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rallelio.algorithms.Triage
import com.rallelio.app.data.InboxEntity
import com.rallelio.app.mesh.RescueStatus
import com.rallelio.app.ui.components.Chip
import com.rallelio.app.ui.components.SectionCard
import com.rallelio.app.ui.theme.gatewayGreen
import com.rallelio.app.ui.theme.lowBatteryOrange
import com.rallelio.app.ui.theme.sosRed
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

@Composable
private fun ColumnScope.InboxEntryContent(
    entity: InboxEntity,
    context: Context,
    sdf: SimpleDateFormat
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Chip(entity.type, sosRed)
        // The urgency chip appears only for positive urgency, so zero or negative values show no
        // chip.
        if (entity.urgency > 0) {
            Chip("${Triage.band(entity.urgency)} ${entity.urgency}",
                urgencyColor(entity.urgency))
        }
        // A weight of 1f lets the sender name take the leftover width, which pushes the timestamp
        // to the row's end.
        Text(entity.srcName, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
        Text(sdf.format(Date(entity.receivedAt)), style = MaterialTheme.typography.labelSmall)
    }
    Text(entity.text, style = MaterialTheme.typography.bodyLarge)
    // A blank rescue status hides this line entirely.
    if (entity.rescueStatus.isNotBlank()) {
        Text(
            "🚤 ${RescueStatus.label(entity.rescueStatus)}",
            color = gatewayGreen,
            fontWeight = FontWeight.Bold
        )
    }
    if (entity.triage.isNotBlank())
        Text("👥 ${entity.triage}", fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium)
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Both coordinates must be present, otherwise the fallback text is shown. With five
        // decimals, a latitude of 12.3456789 renders as 12.34568.
        val loc = if (entity.lat != null && entity.lng != null)
            "📍 %.5f, %.5f".format(entity.lat, entity.lng)
        else "📍 Location not available"
        Text(loc, style = MaterialTheme.typography.bodySmall)
        Text(
            "Sent ${sdf.format(Date(entity.sentAt))} · ${entity.hopCount} hop(s)",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "Path: ${entity.path}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The line is hidden when the status is blank, and its color is green only when
        // cloudPushed is true.
        if (entity.webhookStatus.isNotBlank()) {
            Text(
                "☁ ${entity.webhookStatus}",
                color = if (entity.cloudPushed) gatewayGreen else lowBatteryOrange,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // This uses the same both-non-null check as the location text, so the button never builds a
    // URI containing null.
    if (entity.lat != null && entity.lng != null) {
        Button(
            onClick = {
                // Open the reported position in a map app
                val uri = "geo:${entity.lat},${entity.lng}?q=${entity.lat},${entity.lng}" +
                    "(${URLEncoder.encode(entity.srcName, "UTF-8")})"
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets the launch work even when the context is not an
                    // Activity.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: ActivityNotFoundException) {
                    // If no installed app handles the geo URI, a toast is shown instead of
                    // crashing.
                    Toast.makeText(context, "No map app installed", Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("🧭 Navigate to location") }
    }
}

/** One received SOS as a card. */
@Composable
fun InboxItem(entity: InboxEntity, context: Context, sdf: SimpleDateFormat) {
    // InboxEntryContent is a ColumnScope extension, so it can only be called inside a
    // column-scoped content lambda like this one.
    SectionCard { InboxEntryContent(entity, context, sdf) }
}
