/*
 * Runs first-run setup as two steps that share one Settings value. Every change is written at once
 * through onUpdate, which receives a transform of the current settings. Step 0 edits the display
 * name as a local draft and stores it only when Next is pressed. Its situation editor also
 * receives onUpdate. Step 1 picks one of three roles, and Start stores onboarded. The step and the
 * name draft use rememberSaveable, so they survive recreation of the activity.
 */
package com.rallelio.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rallelio.app.data.Settings
import com.rallelio.app.ui.theme.navy
import com.rallelio.app.ui.tr

/** First run: the household, then the phone's role; "Start RalleLio" stores onboarded. */
@Composable
fun OnboardingScreen(settings: Settings, onUpdate: ((Settings) -> Settings) -> Unit) {
    // Screen index: 0 shows the household form, anything else shows the role choice.
    var step by rememberSaveable { mutableStateOf(0) }
    // Initialised from the stored name. Edits stay local until Next, so going Back keeps the typed
    // draft.
    var name by rememberSaveable { mutableStateOf(settings.displayName) }
    Column(
        Modifier.systemBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (step == 0) {
            Text(tr("About your household"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = navy)
            Text(tr("Rescuers see this with every SOS, so they bring the right help."))
            OutlinedTextField(name, { name = it }, label = { Text(tr("Your name")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            SituationEditor(settings, onUpdate, onboarding = true)
            Text(tr("You can change this any time on the Home screen."), style = MaterialTheme.typography.bodySmall)
            // Saves the name before switching steps, so the name is stored even if the user never
            // presses Start.
            Button(onClick = { onUpdate { it.copy(displayName = name) }; step = 1 }, modifier = Modifier.fillMaxWidth()) {
                Text(tr("Next"))
            }
        } else {
            Text(tr("How will this phone help?"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = navy)
            Text(tr("Every phone relays SOS for others automatically."))
            // Each role's callback writes both flags together, so choosing one role clears the
            // other. Citizen counts as selected only when neither flag is set.
            Role(tr("Citizen"), tr("Send SOS for my family and relay for neighbours"), !settings.carrierMode && !settings.gatewayMode) {
                onUpdate { it.copy(carrierMode = false, gatewayMode = false) }
            }
            Role(tr("Rescue carrier"), tr("Boat, NDRF/SDRF team or ambulance: carry SOS out of dead zones"), settings.carrierMode) {
                onUpdate { it.copy(carrierMode = true, gatewayMode = false) }
            }
            Role(tr("Control-room gateway"), tr("Has internet: uploads every SOS to the district dashboard"), settings.gatewayMode) {
                onUpdate { it.copy(carrierMode = false, gatewayMode = true) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { step = 0 }) { Text(tr("Back")) }
                // Only this button sets onboarded. Choosing a role alone does not finish setup.
                Button(onClick = { onUpdate { it.copy(onboarded = true) } }, modifier = Modifier.weight(1f)) { Text(tr("Start RalleLio")) }
            }
        }
    }
}

/**
 * One selectable role card. The whole bordered row and its radio button call the same onSelect,
 * and the border turns navy when the card is selected.
 */
@Composable
private fun Role(title: String, text: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().border(1.dp, if (selected) navy else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
            .clickable(onClick = onSelect).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Column {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(text, style = MaterialTheme.typography.bodySmall)
        }
    }
}
