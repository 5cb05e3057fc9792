/*
 * Lays out the simulator screen, which reads all of its state from SimulatorViewModel and sends
 * every user action back to it. Sliders and the seed field send copies of the scenario config to
 * vm.update, and the buttons call run, resetSeed, runScalability and exportCsv. The ui flow drives
 * the propagation animation, the results table and two scalability charts, which share AlgoColors
 * so each algorithm keeps one colour. A separate plan flow feeds the coverage planner at the
 * bottom, which has its own inputs, run button and coverage curve.
 */
package com.rallelio.app.ui.screens

import android.graphics.Paint
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallelio.algorithms.Algorithm
import com.rallelio.app.sim.AlgoResult
import com.rallelio.app.sim.ScalePoint
import com.rallelio.app.sim.SimOutcome
import com.rallelio.app.sim.Simulator
import com.rallelio.app.ui.SimulatorViewModel
import com.rallelio.app.ui.components.ActiveDot
import com.rallelio.app.ui.components.DrawNode
import com.rallelio.app.ui.components.GraphCanvas
import com.rallelio.app.ui.components.SectionCard
import com.rallelio.app.ui.theme.gatewayGreen
import com.rallelio.app.ui.theme.lowBatteryOrange
import com.rallelio.app.ui.theme.meBlue
import com.rallelio.app.ui.theme.routeGold
import com.rallelio.app.ui.theme.sosRed
import kotlin.math.roundToInt

// Distinct colours for the three overlaid series.
val AlgoColors = mapOf(
    Algorithm.FLOODING to Color(0xFFD32F2F),
    Algorithm.BFS      to Color(0xFF1565C0),
    Algorithm.DIJKSTRA to Color(0xFF2E7D32),
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SimulatorScreen(vm: SimulatorViewModel) {
    // Each new ui state recomposes the screen, and collection pauses while the lifecycle is below
    // STARTED.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val c = ui.config
    val context = LocalContext.current
    // Keyed on the message, so each new message shows one toast. consumeMessage then clears it, so
    // the same message is not shown again; when the key changes to null the effect reruns and does
    // nothing.
    LaunchedEffect(ui.message) {
        ui.message?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show(); vm.consumeMessage() }
    }

    // Callbacks are remembered per vm so their identity stays stable across recompositions. Float
    // slider positions are rounded to whole counts, for example 312.6 becomes 313 phones.
    val onNodes        = remember(vm) { { v: Float -> vm.update { it.copy(nodes = v.roundToInt()) } } }
    // Snaps the area to multiples of 50 m: 1234 becomes 24.68, rounds to 25, and is stored as
    // 1250.0.
    val onArea         = remember(vm) { { v: Float -> vm.update { it.copy(areaSize = (v / 50).roundToInt() * 50.0) } } }
    // Snaps the radio range to multiples of 5 m: 37 becomes 7.4, rounds to 7, and is stored as
    // 35.0.
    val onRadio        = remember(vm) { { v: Float -> vm.update { it.copy(radioRange = (v / 5).roundToInt() * 5.0) } } }
    val onLowPct       = remember(vm) { { v: Float -> vm.update { it.copy(lowBatteryPercent = v.roundToInt()) } } }
    val onGateways     = remember(vm) { { v: Float -> vm.update { it.copy(gateways = v.roundToInt()) } } }
    val onMessages     = remember(vm) { { v: Float -> vm.update { it.copy(messages = v.roundToInt()) } } }
    // Only whole numbers are accepted. Text such as "12a" or a lone "-" parses to null and is
    // ignored, so the field keeps showing the last accepted seed.
    val onSeed: (String) -> Unit = remember(vm) {
        { s: String ->
            val seed = s.toLongOrNull()
            // Clearing the field stores 0, and because the field's value comes from c.seed it
            // immediately shows "0" again.
            if (seed != null) vm.update { it.copy(seed = seed) }
            else if (s.isEmpty()) vm.update { it.copy(seed = 0L) }
        }
    }
    // These three callbacks are also remembered per vm to keep stable identities for the buttons.
    val onRunClick     = remember(vm) { { vm.run() } }
    val onReset        = remember(vm) { { vm.resetSeed() } }
    val onScaleRun     = remember(vm) { { vm.runScalability() } }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each slider receives the current config value, its allowed range and a display string,
        // so the label always shows the stored, already-snapped value.
        SectionCard(title = "Scenario") {
            LabeledSlider("Phones (V)", c.nodes.toFloat(), 50f..1000f, c.nodes.toString(),
                onNodes)
            LabeledSlider("Area size", c.areaSize.toFloat(), 200f..3000f, "${c.areaSize.toInt()} m",
                onArea)
            LabeledSlider("Radio range", c.radioRange.toFloat(), 30f..400f, "${c.radioRange.toInt()} m",
                onRadio)
            LabeledSlider("Low-battery phones", c.lowBatteryPercent.toFloat(), 0f..80f,
                "${c.lowBatteryPercent}%", onLowPct)
            LabeledSlider("Gateways", c.gateways.toFloat(), 1f..20f, c.gateways.toString(),
                onGateways)
            LabeledSlider("SOS messages", c.messages.toFloat(), 1f..200f, c.messages.toString(),
                onMessages)

            // The displayed text is derived from the config, so the field only ever shows what
            // onSeed actually stored.
            OutlinedTextField(
                value = c.seed.toString(),
                onValueChange = onSeed,
                label = { Text("Seed") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button is disabled while a run is in progress, and its content swaps to a
                // small spinner so it cannot be pressed twice.
                Button(onClick = onRunClick,
                       enabled = !ui.running, modifier = Modifier.weight(1f)) {
                    if (ui.running) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    } else {
                        Icon(Icons.Default.PlayArrow, null)
                        Spacer(Modifier.width(6.dp)); Text("Run")
                    }
                }
                OutlinedButton(onClick = onReset) { Text("Reset seed") }
                // This handler is a fresh lambda on each recomposition, unlike the remembered
                // handlers above.
                OutlinedButton(onClick = { vm.exportCsv() }) { Text("CSV") }
            }
        }

        // --- Single-scenario results ---------------------------------------
        ui.outcome?.let { outcome ->
            SectionCard(title = "Propagation of SOS #1") {
                // One chip per Algorithm entry. Choosing one tells the view model which
                // algorithm's trace to animate.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Algorithm.entries.forEach { a ->
                        val selected = ui.animAlgorithm == a
                        // Remembered per vm and algorithm so each chip keeps its own stable
                        // handler.
                        val onSelect = remember(vm, a) { { vm.selectAnimation(a) } }
                        FilterChip(selected = selected, onClick = onSelect,
                            label = { Text(shortName(a)) })
                    }
                }
                // Requires outcome.results to hold a result for the selected animAlgorithm,
                // because first throws when nothing matches.
                val shown = outcome.results.first { it.algorithm == ui.animAlgorithm }
                PropagationAnimation(outcome, shown)

                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                }
                // Average degree is 2E/V because every edge adds one to the degree of each of its
                // two ends; 1000 edges over 500 phones gives 4.0.
                Text(
                    "V = ${outcome.world.nodes.size}, E = ${outcome.world.edges.size}, " +
                    "avg degree = ${"%.1f".format(outcome.world.edges.size * 2.0 / outcome.world.nodes.size)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The results table gets every algorithm's result from the same run, one column each.
            SectionCard(title = "Results") { ResultsTable(outcome.results) }
        }

        // --- Scalability suite --------------------------------------------
        SectionCard(title = "Scalability (V = 100 … 1000)") {
            // While the sweep runs, the label counts finished sizes out of
            // Simulator.SCALE_SIZES.size.
            Button(onClick = onScaleRun,
                   enabled = !ui.scaleRunning, modifier = Modifier.fillMaxWidth()) {
                if (ui.scaleRunning) {
                    Text("Running… ${ui.scaleProgress}/${Simulator.SCALE_SIZES.size}")
                } else Text("Run scalability sweep")
            }
            if (ui.scaleRunning) {
                // The lambda form of progress is recreated whenever ui changes. For example, 3
                // finished sizes out of 10 gives 0.3.
                val progressFraction = remember(ui) { { ui.scaleProgress.toFloat() / Simulator.SCALE_SIZES.size } }
                LinearProgressIndicator(
                    progress = progressFraction,
                    modifier = Modifier.fillMaxWidth())
            }
            // Charts and the legend appear only once at least one scale point exists.
            if (ui.scale.isNotEmpty()) {
                Text("Routing runtime (ms) vs V", fontWeight = FontWeight.SemiBold)
                // The same points are plotted twice with different value selectors, giving one
                // chart for runtime and one for transmissions.
                LineChart(ui.scale) { it.runtimeMs }
                Text("Total transmissions vs V", fontWeight = FontWeight.SemiBold)
                LineChart(ui.scale) { it.transmissions.toDouble() }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The legend follows AlgoColors' insertion order, which is the same order the
                    // table uses for colours.
                    AlgoColors.forEach { (a, col) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(modifier = Modifier.size(12.dp, 4.dp).background(col))
                            Spacer(Modifier.width(4.dp))
                            Text(shortName(a), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
        // The planner collects its own flow, so updates to its plan state do not depend on this
        // screen's ui state.
        CoveragePlanner(vm)
        Spacer(Modifier.height(12.dp))
    }
}

// --- Coverage planner ---------------------------------------------------------

@Composable
private fun CoveragePlanner(vm: SimulatorViewModel) {
    // plan is collected separately from ui, so planner inputs and results change independently of
    // the simulator.
    val plan by vm.plan.collectAsStateWithLifecycle()
    val p = plan.input
    SectionCard(title = "Coverage planner") {
        // Area is snapped to half square kilometres: 3.3 becomes 6.6, rounds to 7, and is stored
        // as 3.5.
        LabeledSlider("Area", p.areaKm2.toFloat(), 0.5f..25f, "%.1f km²".format(p.areaKm2)) { v ->
            vm.updatePlan { it.copy(areaKm2 = (v * 2).roundToInt() / 2.0) }
        }
        LabeledSlider("App users", p.appUsers.toFloat(), 50f..5000f, "${p.appUsers}") { v ->
            vm.updatePlan { it.copy(appUsers = v.roundToInt()) }
        }
        // Unlike the scenario's gateway slider, this one starts at 0.
        LabeledSlider("Gateways", p.gateways.toFloat(), 0f..20f, "${p.gateways}") { v -> vm.updatePlan { it.copy(gateways = v.roundToInt()) } }
        LabeledSlider("Rescue carriers", p.carriers.toFloat(), 0f..20f, "${p.carriers}") { v -> vm.updatePlan { it.copy(carriers = v.roundToInt()) } }
        // Range is stored as a whole number of metres in a Double.
        LabeledSlider("Mesh range", p.rangeM.toFloat(), 10f..150f, "${p.rangeM.roundToInt()} m") { v ->
            vm.updatePlan { it.copy(rangeM = v.roundToInt().toDouble()) }
        }
        // Disabled while plan.running is true so a second planning run cannot start on top of the
        // first.
        Button(onClick = { vm.runPlan() }, enabled = !plan.running, modifier = Modifier.fillMaxWidth()) { Text("Plan coverage") }
        // Percentages are shown with one decimal; the second line uses a single format call for
        // the neighbour average.
        plan.result?.let { r ->
            Text("Mesh coverage %.1f%% · with carriers %.1f%%".format(r.meshPct, r.withCarriersPct), fontWeight = FontWeight.Bold)
            Text("${r.clusters} clusters · %.1f neighbours per phone · ${r.peopleCovered} of ${r.peopleTotal} people covered"
                .format(r.avgNeighbours), style = MaterialTheme.typography.bodySmall)
        }
        if (plan.curve.isNotEmpty()) {
            Text("Coverage (%) vs app users", fontWeight = FontWeight.SemiBold)
            // The x axis spans from the first to the last users value in the curve.
            val users = plan.curve.map { it.users }
            Canvas(Modifier.fillMaxWidth().height(140.dp)) {
                // Maps a user count linearly onto the width; with users 100..1100, a count of 600
                // lands at half width. coerceAtLeast(1) avoids dividing by zero when the curve has
                // one point or equal end values.
                fun px(u: Int) = (u - users.first()).toFloat() / (users.last() - users.first()).coerceAtLeast(1) * size.width
                // 0% sits at the bottom and 100% at the top, so 25% lands at 0.75 of the height.
                fun py(pct: Double) = size.height - (pct / 100.0).toFloat() * size.height
                // Draws one segment per consecutive pair, so a single-point curve draws nothing.
                // Blue is mesh-only coverage and green is coverage with carriers.
                plan.curve.zipWithNext().forEach { (a, b) ->
                    drawLine(meBlue, Offset(px(a.users), py(a.meshPct)), Offset(px(b.users), py(b.meshPct)), 2.dp.toPx())
                    drawLine(gatewayGreen, Offset(px(a.users), py(a.withCarriersPct)), Offset(px(b.users), py(b.withCarriersPct)), 2.dp.toPx())
                }
            }
        }
    }
}

/**
 * Shows the label, with the formatted value right-aligned on the same row and the slider
 * underneath.
 */
@Composable
private fun LabeledSlider(
    label: String, value: Float, range: ClosedFloatingPointRange<Float>,
    display: String, onChange: (Float) -> Unit,
) {
    Column {
        Row(verticalAlignment = Alignment.Top) {
            Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(display, fontWeight = FontWeight.SemiBold)
        }
        // The thumb is clamped into the range, so a stored value outside it, such as 1200 against
        // 50..1000, is drawn at the end while the text still shows the real value.
        Slider(value = value.coerceIn(range), onValueChange = onChange, valueRange = range)
    }
}

// --- Propagation animation ---------------------------------------------------

@Composable
private fun PropagationAnimation(outcome: SimOutcome, result: AlgoResult) {
    val world = outcome.world
    // Node coordinates are divided by the area side so they land in 0..1 for drawing.
    val side = world.config.areaSize.toFloat()
    val trace = result.trace
    // The animation spans the latest event time in the trace, with a floor of 1 so an empty trace
    // still gives a positive duration.
    val duration = (trace.maxOfOrNull { it.time } ?: 0.0).toFloat().coerceAtLeast(1f)

    // A new Animatable starts at 0 whenever the outcome or the selected algorithm changes.
    val progress = remember(outcome, result.algorithm) { Animatable(0f) }
    // Resets and then plays the whole trace over 5 s at constant speed, restarting from the
    // beginning whenever either key changes.
    LaunchedEffect(outcome, result.algorithm) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(5000, easing = LinearEasing))
    }
    // Maps animation progress to trace time; 0.5 progress of an 800-unit trace gives now = 400.
    val now = progress.value * duration

    // Reading progress.value recomposes on every frame, so these sets are rebuilt from the full
    // trace each frame.
    val reached = HashSet<Int>()
    val active = ArrayList<ActiveDot>()
    // A transmission at time t is shown as a moving dot during the 50 units before t. With t = 300
    // and now = 275, the dot is at (275 − 250) / 50 = 0.5 along its edge.
    val flight = 50f
    for (e in trace) {
        val t = e.time.toFloat()
        when {
            // Once an event's time has passed, its receiving node counts as reached.
            t <= now -> reached.add(e.to)
            // At most 400 moving dots are collected per frame; later in-flight events are skipped.
            t - flight <= now -> if (active.size < 400) active.add(
                ActiveDot(e.from, e.to, ((now - (t - flight)) / flight).coerceIn(0f, 1f), sosRed)
            )
        }
    }
    // Colour priority is source, then gateway, then reached, then battery below 20, then grey, so
    // a reached gateway stays green.
    val source = world.sources.firstOrNull()
    // Above 300 nodes every radius shrinks so the canvas stays readable.
    val dense = world.nodes.size > 300
    val nodes = world.nodes.mapIndexed { i, n ->
        DrawNode(
            x = n.x.toFloat() / side, y = n.y.toFloat() / side,
            color = when {
                i == source -> meBlue
                n.gateway -> gatewayGreen
                i in reached -> sosRed
                n.battery < 20 -> lowBatteryOrange
                else -> Color(0xFF90A4AE)
            },
            radius = when {
                // The source and gateways are drawn larger than ordinary phones.
                i == source || n.gateway -> if (dense) 4f else 5.5f
                else -> if (dense) 1.6f else 2.6f
            },
        )
    }
    // Show route highlight only after propagation completes
    val pathEdges = if (progress.value >= 1f) result.firstPath.zipWithNext().toSet() else emptySet()

    // The square box gives the graph a rounded outline.
    Box(
        modifier = Modifier.fillMaxWidth().aspectRatio(1f)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Edges on the first delivered path are highlighted in gold only once progress reaches 1.
        GraphCanvas(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            nodes = nodes, edges = world.edges, highlight = pathEdges,
            highlightColor = routeGold, active = active,
            edgeColor = Color(0xFFE0E0E0),
        )
    }
    // Hops are path nodes minus one, so a four-node path is 3 hops, and an empty path reads "not
    // delivered". The if expression is the right operand of the string concatenation.
    Text(
        "${result.algorithm.label}: ${trace.size} transmissions for this SOS · " +
        if (result.firstPath.isEmpty()) "not delivered"
        else "${result.firstPath.size - 1} hops",
        style = MaterialTheme.typography.bodySmall,
    )
}

// --- Results table -----------------------------------------------------------

@Composable
private fun ResultsTable(results: List<AlgoResult>) {
    // Each row pairs a label with a formatter applied to every result; for example, a delivery
    // ratio of 0.873 shows as "87%".
    val labels = listOf<Pair<String, (AlgoResult) -> String>>(
        "Delivered" to { "${(it.deliveryRatio * 100).roundToInt()}%" },
        "Avg hops" to { "%.2f".format(it.avgHops) },
        "Tx count" to { "${it.transmissions}" },
        "Avg latency" to { "%.0f ms".format(it.avgLatencyMs) },
        "Battery used (Σ%)" to { "%.0f".format(it.batteryDrained) },
        "Min battery" to { "%.1f%%".format(it.minBattery) },
        "Runtime" to { "%.1f ms".format(it.runtimeMs) },
    )
    Column {
        Row(verticalAlignment = Alignment.Top) {
            // The blank header cell has the same 1.4 weight as the row-name column, so the
            // algorithm headers line up over their values.
            Text("", modifier = Modifier.weight(1.4f))
            results.forEach {
                Text(shortName(it.algorithm), modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold, color = AlgoColors.getValue(it.algorithm), fontSize = 13.sp)
            }
        }
        // Even-indexed rows get a light grey band to make rows easier to follow.
        labels.forEachIndexed { idx, (name, extract) ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(if (idx % 2 == 0) Color(0xFFF5F5F5) else Color.Transparent)
                    .padding(vertical = 6.dp),
            ) {
                Text(name, modifier = Modifier.weight(1.4f), fontSize = 12.sp)
                results.forEach {
                    Text(extract(it), modifier = Modifier.weight(1f),
                        fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

// --- Scalability chart (Canvas) ----------------------------------------------

@Composable
private fun LineChart(points: List<ScalePoint>, value: (ScalePoint) -> Double) {
    // The x positions are the distinct V values across all series, sorted ascending.
    val xs = points.map { it.v }.distinct().sorted()
    // An empty list falls back to 1.0, and the floor of 1e-6 keeps the py division finite when
    // every value is 0.
    val maxY = (points.maxOfOrNull(value) ?: 1.0).coerceAtLeast(1e-6)
    val axisColor = MaterialTheme.colorScheme.outline
    Canvas(modifier = Modifier.fillMaxWidth().height(200.dp)) {
        // The padding leaves room for y labels on the left and x labels underneath.
        val padL = 44.dp.toPx(); val padB = 22.dp.toPx()
        val padT = 8.dp.toPx(); val padR = 12.dp.toPx()
        val chartW = size.width - padL - padR
        val chartH = size.height - padT - padB

        // With xs = 100..1000 and chartW = 900, v = 550 lands 450 px right of padL. A single V
        // value maps to padL.
        fun px(v: Int) = padL + (v - xs.first()).toFloat() / (xs.last() - xs.first()).coerceAtLeast(1) * chartW
        // y = 0 sits on the x axis and maxY at the top of the chart area.
        fun py(y: Double) = padT + chartH - (y / maxY).toFloat() * chartH

        drawLine(axisColor, Offset(padL, padT), Offset(padL, padT + chartH), 2f)
        drawLine(axisColor, Offset(padL, padT + chartH), Offset(padL + chartW, padT + chartH), 2f)

        // Text goes through the native Android canvas, which needs an android.graphics.Paint.
        val paint = Paint().apply {
            color = 0xFF888888.toInt(); textSize = 10.sp.toPx(); isAntiAlias = true
        }
        // Use a centre-aligned copy for x-axis labels; the y-axis paint is left-aligned.
        val paintCenter = Paint(paint).apply { textAlign = Paint.Align.CENTER }
        // Each V label is centred under its x position, 16 dp below the axis.
        xs.forEach { v ->
            drawContext.canvas.nativeCanvas.drawText("$v", px(v), padT + chartH + 16.dp.toPx(), paintCenter)
        }
        // Draws five gridlines at 0, 25, 50, 75 and 100% of maxY. With maxY = 2.4 the labels are
        // 0.00, 0.60, 1.20, 1.80 and 2.40; once maxY reaches 100, labels drop the decimals.
        for (i in 0..4) {
            val yVal = maxY * i / 4
            val label = if (maxY >= 100) "%.0f".format(yVal) else "%.2f".format(yVal)
            // The 4 dp offset moves each left-edge label down toward its gridline.
            drawContext.canvas.nativeCanvas.drawText(label, 2f, py(yVal) + 4.dp.toPx(), paint)
            drawLine(axisColor.copy(alpha = 0.2f),
                Offset(padL, py(yVal)), Offset(padL + chartW, py(yVal)), 1f)
        }

        // Each algorithm's points are sorted by V before being joined, so the input order does not
        // matter.
        Algorithm.entries.forEach { a ->
            val series = points.filter { it.algorithm == a }.sortedBy { it.v }
            val col = AlgoColors.getValue(a)
            series.zipWithNext().forEach { (p, q) ->
                drawLine(col, Offset(px(p.v), py(value(p))), Offset(px(q.v), py(value(q))), 2.dp.toPx())
            }
            // A white inner circle over each coloured dot draws a ring-shaped marker.
            series.forEach { p ->
                drawCircle(col, 3.5.dp.toPx(), Offset(px(p.v), py(value(p))))
                drawCircle(Color.White, 1.5.dp.toPx(), Offset(px(p.v), py(value(p))))
            }
        }
    }
}

/**
 * The when has no else branch, so adding an Algorithm entry will not compile until it gets a name
 * here.
 */
private fun shortName(a: Algorithm) = when (a) {
    Algorithm.FLOODING -> "Flooding"
    Algorithm.BFS      -> "BFS"
    Algorithm.DIJKSTRA -> "Dijkstra"
}
