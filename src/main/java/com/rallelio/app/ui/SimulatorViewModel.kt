package com.rallelio.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallelio.algorithms.Algorithm
import com.rallelio.app.RalleLioApp
import com.rallelio.app.sim.Coverage
import com.rallelio.app.sim.PlanInput
import com.rallelio.app.sim.SimConfig
import com.rallelio.app.sim.Simulator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SimulatorViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as RalleLioApp

    private val _ui = MutableStateFlow(SimUiState(config = SimConfig(params = app.settings.current.costParams)))
    val ui: StateFlow<SimUiState> = _ui.asStateFlow()

    fun update(transform: (SimConfig) -> SimConfig) {
        _ui.value = _ui.value.copy(config = transform(_ui.value.config))
    }

    fun selectAnimation(a: Algorithm) {
        _ui.value = _ui.value.copy(animAlgorithm = a)
    }

    /** Back to the default seed, so a run repeats the reference world. */
    fun resetSeed() = update { it.copy(seed = SimConfig().seed) }

    /** Run the simulation off the main thread. */
    fun run() {
        val s = _ui.value
        // Only one run at a time: the flag is set before the coroutine starts, so a second call
        // made before it finishes returns here.
        if (s.running) return
        // Always use the cost parameters from the current settings.
        val cfg = s.config.copy(params = app.settings.current.costParams)
        _ui.value = s.copy(running = true)
        viewModelScope.launch {
            val outcome = withContext(Dispatchers.Default) { Simulator.run(cfg) }
            // Reads the current state rather than s, so config edits made during the run are kept;
            // only running and outcome change.
            _ui.value = _ui.value.copy(running = false, outcome = outcome)
        }
    }

    /** Run the scalability sweep, reporting progress as it goes. */
    fun runScalability() {
        val s = _ui.value
        if (s.scaleRunning) return
        val cfg = s.config.copy(params = app.settings.current.costParams)
        // Clears the previous sweep and resets progress to 0 before the new sweep reports any.
        _ui.value = s.copy(scale = emptyList(), scaleProgress = 0, scaleRunning = true)
        viewModelScope.launch {
            val points = withContext(Dispatchers.Default) {
                Simulator.scalability(cfg) { done ->
                    // Reported from a worker thread: update() retries on a concurrent change, so
                    // edits made on the main thread meanwhile are kept.
                    _ui.update { it.copy(scaleProgress = done) }
                }
            }
            _ui.value = _ui.value.copy(scale = points, scaleRunning = false)
        }
    }

    /** Write the last run/sweep to rallelio_sim_*.csv and show the resulting message. */
    fun exportCsv() {
        val s = _ui.value
        // Nothing to export until a run or a sweep has produced data.
        if (s.outcome == null && s.scale.isEmpty()) {
            _ui.value = s.copy(message = "Run the simulation first")
            return
        }
        val csv = Simulator.toCsv(s.outcome, s.scale)
        // Locale.US keeps the digits ASCII in the file name; two exports within the same second
        // get the same name.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val name = "rallelio_sim_$stamp.csv"
        viewModelScope.launch {
            val msg = withContext(Dispatchers.IO) { save(name, csv) }
            _ui.value = _ui.value.copy(message = msg)
        }
    }

    // Saves the CSV and returns the message to show the user.
    private fun save(name: String, csv: String): String =
        Downloads.saveText(app, name, "text/csv", csv)

    fun consumeMessage() {
        _ui.value = _ui.value.copy(message = null)
    }

    // ---------- Plan (coverage planner) ----------

    private val _plan = MutableStateFlow(PlanUi())
    val plan: StateFlow<PlanUi> = _plan.asStateFlow()

    fun updatePlan(transform: (PlanInput) -> PlanInput) {
        _plan.value = _plan.value.copy(input = transform(_plan.value.input))
    }

    /** Compute coverage + a coverage-vs-users curve off the main thread. */
    fun runPlan() {
        val cur = _plan.value
        if (cur.running) return
        val input = cur.input
        // The result and curve always come from the input captured above, even if updatePlan runs
        // while they are computed.
        _plan.value = cur.copy(running = true)
        viewModelScope.launch {
            val (result, curve) = withContext(Dispatchers.Default) {
                val result = Coverage.plan(input)
                // Sweep the user count; all other inputs stay the same.
                val curve = listOf(0.25, 0.5, 0.75, 1.0, 1.5, 2.0, 3.0).map { f ->
                    val u = (input.appUsers * f).toInt().coerceAtLeast(10)
                    // u is never below 10; for example, 20 users at factor 0.25 gives 5, which is
                    // raised to 10.
                    val r = Coverage.plan(input.copy(appUsers = u))
                    CurvePoint(u, r.meshPct, r.withCarriersPct)
                }
                result to curve
            }
            _plan.value = _plan.value.copy(running = false, result = result, curve = curve)
        }
    }

}
