package com.rallelio.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rallelio.app.ui.MeshViewModel
import com.rallelio.app.ui.components.QrCode
import com.rallelio.app.ui.theme.sosRed

@Composable
fun InboxScreen(vm: MeshViewModel) {
    val context = LocalContext.current
    // Collected as state so the QR code, URL and channel text recompose whenever the settings
    // change.
    val settings by vm.settings.collectAsState()

    // Opens the given address in an external viewer such as the browser.
    fun open(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    ContentPanel {
        SectionCard {
                val url = settings.cloudUrl
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The QR code encodes the full URL with its scheme, while the text below shows
                    // it shortened.
                    QrCode(url, Modifier.size(132.dp))
                    // Weight lets the text take whatever width the fixed 132dp code leaves, so a
                    // long URL wraps instead of pushing the code aside.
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
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Equal weights split the row evenly between the two buttons.
                    Button(onClick = { vm.sendCloudTest() }, modifier = Modifier.weight(1f)) { Text("POST test") }
                    OutlinedButton(onClick = { open(context, settings.cloudUrl) }, modifier = Modifier.weight(1f)) { Text("Open") }
                }
            }
    }
}
