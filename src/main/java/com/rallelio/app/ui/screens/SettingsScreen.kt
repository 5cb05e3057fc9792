/*
 * Edits every stored setting. Each control sends updateSettings a transform of the current
 * Settings, and the screen redraws from the Settings flow it collects. Text settings keep an
 * unsaved draft until their Save button is pressed. Switches, chips and sliders write on every
 * change. Numeric settings go through an integer slider, so fractional weights are shown and
 * written as whole numbers. Buttons at the end call the view model for a cloud test, for clearing
 * data, and onAbout for the about page.
 */
package com.rallelio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallelio.algorithms.Algorithm
import com.rallelio.app.ui.MeshViewModel
import com.rallelio.app.ui.components.SectionCard
import com.rallelio.app.ui.theme.sosRed
import kotlin.math.roundToInt

/** Every setting, saved through updateSettings (the repository clamps the values). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(vm: MeshViewModel, onAbout: () -> Unit) {
    val s by vm.settings.collectAsStateWithLifecycle()
    // Bound reference to updateSettings, which takes a function from the old Settings to the new
    // one.
    val update = vm::updateSettings
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionCard("This phone") {
            TextSetting("Display name", s.displayName) { v -> update { it.copy(displayName = v) } }
            Text("Language")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the codes "en" and "ta" can be chosen here, and the chip whose code matches
                // s.lang is marked.
                FilterChip(s.lang == "en", { update { it.copy(lang = "en") } }, { Text("English") })
                FilterChip(s.lang == "ta", { update { it.copy(lang = "ta") } }, { Text("தமிழ்") })
            }
            // Unlike onboarding, these switches set their flags independently, so gateway and
            // carrier mode can both be on.
            SwitchRow("Gateway", "This phone has internet and uploads SOS", s.gatewayMode) { on -> update { it.copy(gatewayMode = on) } }
            SwitchRow("Auto-gateway", "Act as gateway whenever internet is available", s.autoGateway) { on -> update { it.copy(autoGateway = on) } }
            SwitchRow("Rescue carrier", "Carry SOS out of dead zones", s.carrierMode) { on -> update { it.copy(carrierMode = on) } }
            // A positive batteryOverride means the override is on. Switching it on starts at 50
            // and switching it off writes -1. The slider is shown only while the value is
            // positive.
            SwitchRow("Battery override", "Advertise a fixed battery level (for trials)", s.batteryOverride > 0) { on ->
                update { it.copy(batteryOverride = if (on) 50 else -1) }
            }
            if (s.batteryOverride > 0) NumberSlider("Battery", s.batteryOverride, 1f..100f, "%") { v -> update { it.copy(batteryOverride = v) } }
        }
        SectionCard("Routing") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per Algorithm entry, labelled with its label. Only the chip equal to
                // s.algorithm is marked.
                Algorithm.entries.forEach { a ->
                    FilterChip(s.algorithm == a, { update { it.copy(algorithm = a) } }, { Text(a.label) })
                }
            }
            // The weights are doubles, but the slider works in whole numbers. A stored alpha of
            // 2.6 shows as 3, and any drag writes an integer value back.
            NumberSlider("α RTT weight", s.alpha.roundToInt(), 0f..10f, "") { v -> update { it.copy(alpha = v.toDouble()) } }
            NumberSlider("β battery weight", s.beta.roundToInt(), 0f..200f, "") { v -> update { it.copy(beta = v.toDouble()) } }
            NumberSlider("γ hop penalty", s.gamma.roundToInt(), 0f..10f, "") { v -> update { it.copy(gamma = v.toDouble()) } }
            NumberSlider("TTL", s.ttl, 1f..64f, " hops") { v -> update { it.copy(ttl = v) } }
            NumberSlider("LSA interval", s.lsaIntervalSec, 1f..60f, " s") { v -> update { it.copy(lsaIntervalSec = v) } }
        }
        SectionCard("Security and cloud") {
            TextSetting("Mesh passphrase", s.passphrase) { v -> update { it.copy(passphrase = v) } }
            TextSetting("Webhook URL", s.webhookUrl) { v -> update { it.copy(webhookUrl = v) } }
            TextSetting("Cloud topic", s.cloudTopic) { v -> update { it.copy(cloudTopic = v) } }
            // The switch's subtitle shows the current cloudUrl.
            SwitchRow("Cloud upload", s.cloudUrl, s.cloudEnabled) { on -> update { it.copy(cloudEnabled = on) } }
            OutlinedButton(onClick = { vm.sendCloudTest() }) { Text("POST test") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.clearData() }) { Text("Clear data") }
            TextButton(onClick = onAbout) { Text("About RalleLio") }
        }
    }
}

/** A text field whose value is saved with its Save button. */
@Composable
private fun TextSetting(label: String, value: String, onSave: (String) -> Unit) {
    // Keyed on value, so the draft resets whenever the stored value changes, for example after a
    // save or a clear. Typing alone never writes settings.
    var text by remember(value) { mutableStateOf(value) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text(label) }, singleLine = true)
        // Save appears only while the draft differs from the stored value and hides again once the
        // saved value comes back as value.
        if (text != value) TextButton(onClick = { onSave(text) }) { Text("Save", color = sosRed, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Labelled integer slider that reports every move as a rounded Int.
 */
@Composable
private fun NumberSlider(label: String, value: Int, range: ClosedFloatingPointRange<Float>, unit: String, onChange: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text("$label: $value$unit")
        // The thumb is clamped into range, while the label shows the unclamped value. A stored TTL
        // of 100 reads "TTL: 100 hops" with the thumb at 64. Each drag rounds: 7.4 becomes 7.
        Slider(value.toFloat().coerceIn(range), { onChange(it.roundToInt()) }, valueRange = range)
    }
}
