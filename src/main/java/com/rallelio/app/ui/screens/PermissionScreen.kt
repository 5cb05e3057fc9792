/*
 * Renders the first-run screen that lists permission groups, each with a status chip and an
 * explanation, and hands requesting and skipping to the caller's callbacks. The screen keeps no
 * state of its own. Whether a group is granted comes from grantedCheck, and askedOnce decides when
 * the settings shortcut and the continue button appear, so the caller must recompose it with fresh
 * values after a request returns. requiredMissing drives both the denial warning and the wording
 * of the continue button.
 */
package com.rallelio.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rallelio.app.ui.PermissionInfo
import com.rallelio.app.ui.components.Chip
import com.rallelio.app.ui.components.SectionCard
import com.rallelio.app.ui.theme.gatewayGreen
import com.rallelio.app.ui.theme.sosRed

@Composable
fun PermissionScreen(
    groups: List<PermissionInfo>,
    grantedCheck: (PermissionInfo) -> Boolean,
    askedOnce: Boolean,
    onRequest: () -> Unit,
    onContinueLimited: () -> Unit
) {
    val ctx = LocalContext.current
    // True only when at least one group is marked required and grantedCheck reports it as not
    // granted. Optional groups never set it, and an empty list gives false.
    val requiredMissing = groups.any { it.required && !grantedCheck(it) }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Welcome to RalleLio",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = sosRed
        )
        Text(
            "When towers and internet are down, RalleLio passes your SOS from phone to phone until it reaches someone online. To do that it needs a few permissions:"
        )

        // grantedCheck is called again for each card here, so a card's chip and requiredMissing
        // agree only if the check returns the same answer throughout one composition.
        groups.forEach { g ->
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the title the leftover width, which keeps the chip pinned
                    // to the end of the row.
                    Text(g.title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // Granted takes priority over the required flag. Otherwise a required,
                    // ungranted group shows "Required" in sosRed and an optional one shows
                    // "Optional" in the secondary colour.
                    if (grantedCheck(g)) Chip("Granted", gatewayGreen)
                    else Chip(if (g.required) "Required" else "Optional",
                        if (g.required) sosRed else MaterialTheme.colorScheme.secondary)
                }
                Text(g.why, style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        // onRequest is passed straight through, so the outcome of the request reaches this screen
        // only through new askedOnce and grantedCheck values.
        Button(onClick = onRequest, modifier = Modifier.fillMaxWidth()) {
            Text("Allow permissions")
        }

        // Required permissions are still missing after asking: point the user
        // at the app's settings page where they can be enabled manually.
        if (askedOnce && requiredMissing) {
            Text(
                "Some required permissions were denied. If Android no longer shows the prompt, enable them in App settings.",
                style = MaterialTheme.typography.bodySmall,
                color = sosRed
            )
            OutlinedButton(
                onClick = {
                    runCatching {
                        ctx.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${ctx.packageName}")
                            )
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Open app settings") }
        }

        // Only offered once permissions have been asked for at least once.
        if (askedOnce) {
            TextButton(
                onClick = onContinueLimited,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label changes only when a required group is still missing, but
                // onContinueLimited is the same callback in both cases, so the caller decides what
                // continuing means.
                Text(
                    if (requiredMissing) "Continue without mesh (simulator only)"
                    else "Continue"
                )
            }
        }
    }
}
