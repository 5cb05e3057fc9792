/*
 * Acts as the screen-facing layer over the mesh network, exposing the mesh manager's state,
 * settings, logs and database contents as StateFlows and turning user actions into mesh sends,
 * settings updates and toasts. Device flags are polled every three seconds, and a Bluetooth
 * transition from off to on restarts the radio. Emergency and safe sends share a busy flag that
 * drops new presses while a send is in flight. The toast flow is the single place results reach
 * the UI, and consumeToast clears it after display.
 */
package com.rallelio.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallelio.algorithms.ANY_GATEWAY
import com.rallelio.algorithms.Triage
import com.rallelio.app.RalleLioApp
import com.rallelio.app.data.Evidence
import com.rallelio.app.data.FieldStats
import com.rallelio.app.data.InboxEntity
import com.rallelio.app.data.MessageEntity
import com.rallelio.app.data.Settings
import com.rallelio.app.mesh.Flight
import com.rallelio.app.mesh.LogEvent
import com.rallelio.app.mesh.MeshManager
import com.rallelio.app.mesh.MeshState
import com.rallelio.app.mesh.PacketType
import com.rallelio.app.mesh.TriageInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class MeshViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws unless the process Application is RalleLioApp.
     */
    private val app = application as RalleLioApp
    private val mesh: MeshManager = app.mesh

    /**
     * These are passed straight through from the mesh manager and app, so every view model
     * instance observes the same shared sources.
     */
    val state: StateFlow<MeshState> = mesh.state
    val settings: StateFlow<Settings> = app.settings.settings
    val log: StateFlow<List<LogEvent>> = mesh.log
    val flights: SharedFlow<Flight> = mesh.flights
    val myId: String get() = mesh.myId

    /**
     * WhileSubscribed(5000) keeps the upstream database query alive five seconds after the last
     * collector stops, so brief gaps such as a rotation do not restart it; until the first
     * emission the value is the given initial one.
     */
    val messages: StateFlow<List<MessageEntity>> = app.db.messages().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val inbox: StateFlow<List<InboxEntity>> = app.db.inbox().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val latestAlert: StateFlow<MessageEntity?> = app.db.messages().observeLatestAlert()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val fieldStats: StateFlow<FieldStats> = app.stats.stats
    val pendingCount: StateFlow<Int> = app.db.pending().observeCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    private val _flags = MutableStateFlow(DeviceFlags())
    val flags: StateFlow<DeviceFlags> = _flags.asStateFlow()
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * The loop runs until viewModelScope is cancelled when the view model is cleared; delay is the
     * suspension point where cancellation takes effect.
     */
    init {
        viewModelScope.launch {
            while (true) {
                refreshFlags()
                delay(3000)
            }
        }
    }

    fun refreshFlags() {
        val d = app.device
        val nf = DeviceFlags(d.isBluetoothOn, d.isLocationOn, d.hasLocationPermission())
        // Read before the overwrite on the next line, so it reflects the previous poll and the
        // off-to-on edge can be detected once rather than on every poll.
        val bluetoothWasOff = !_flags.value.bluetoothOn
        _flags.value = nf
        // When Bluetooth comes back on, restart the radio.
        if (bluetoothWasOff && nf.bluetoothOn) mesh.restartRadio()
    }

    /**
     * The adjust lambda lets a caller override fields taken from settings before urgency is
     * computed; the default leaves them unchanged.
     */
    fun triageFor(base: Int, adjust: (TriageInfo) -> TriageInfo = { it }): TriageInfo {
        val s = settings.value
        val t = adjust(TriageInfo(s.people, s.elderly, s.children, s.injured, s.disabled, s.trapped, s.water))
        /*
         * Compute the urgency with the Triage algorithm from all of the
         * sender's flags after the adjustment has been applied.
         */
        return t.copy(
            urgency = Triage.urgency(
                base, t.people, t.elderly, t.children, t.injured, t.disabled, t.trapped, t.water
            )
        )
    }

    fun sendEmergency(type: PacketType, text: String, base: Int = Triage.BASE_SOS, adjust: (TriageInfo) -> TriageInfo = { it }) {
        // The check and the set of busy are split across the launch, so the flag guards only
        // presses arriving after the coroutine has started.
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            app.notifier.vibrate(longArrayOf(0, 120, 80, 120))
            val loc = app.device.currentLocation()           // may be null — we still send
            val triage = triageFor(base, adjust)
            mesh.sendMessage(type, text, ANY_GATEWAY, loc?.latitude, loc?.longitude, triage)
            // Busy is cleared as soon as sendMessage returns, before the toast is chosen.
            _busy.value = false
            val ta = settings.value.lang == "ta"
            // Branches are checked in order, so with lang "ta" and no location the first wins;
            // urgency appears only in the English texts.
            _toast.value = when {
                ta && loc == null -> "${type.name} அனுப்பப்பட்டது (இருப்பிடம் இல்லை)"
                loc == null -> "${type.name} sent · urgency ${triage.urgency} (no GPS fix)"
                ta -> "${type.name} இருப்பிடத்துடன் அனுப்பப்பட்டது"
                else -> "${type.name} sent with location · urgency ${triage.urgency}"
            }
        }
    }

    /**
     * Sends only the people count as triage, with no urgency computation and no vibration.
     */
    fun sendSafe() {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            val loc = app.device.currentLocation()
            val s = settings.value
            mesh.sendMessage(PacketType.SAFE, if (s.lang == "ta") "நாங்கள் பாதுகாப்பாக உள்ளோம்" else "We are safe",
                ANY_GATEWAY, loc?.latitude, loc?.longitude, TriageInfo(s.people))
            _busy.value = false
            _toast.value = if (s.lang == "ta") "பாதுகாப்பு நிலை அனுப்பப்பட்டது" else "Marked safe — the control room will know"
        }
    }

    /**
     * Blank text is dropped and the rest is trimmed; unlike the other sends it calls sendMessage
     * directly, with no busy check and no location.
     */
    fun sendChat(dest: String, text: String) {
        if (text.isBlank()) return
        mesh.sendMessage(PacketType.CHAT, text.trim(), dest, null, null)
    }

    fun setGateway(on: Boolean) = app.settings.update { it.copy(gatewayMode = on) }

    fun updateSettings(transform: (Settings) -> Settings) = app.settings.update(transform)

    fun clearData() {
        viewModelScope.launch { mesh.clearData(); _toast.value = "All messages and queues cleared" }
    }
    fun consumeToast() { _toast.value = null }

    fun setLinkBlocked(nodeId: String, blocked: Boolean) = app.settings.update {
        // The node id is added to or removed from the blocked collection inside the settings
        // update, so the toggle goes through the same update path as other settings.
        it.copy(blocked = if (blocked) it.blocked + nodeId else it.blocked - nodeId)
    }

    /** Shows a progress toast, then replaces it with the result of the cloud test. */
    fun sendCloudTest() {
        viewModelScope.launch {
            _toast.value = "Sending test alert…"
            // The progress text is replaced once sendCloudTest returns, and the returned String is
            // shown as the result.
            _toast.value = mesh.sendCloudTest()
        }
    }

    fun nameOf(id: String) = mesh.nameOf(id)

    /**
     * Builds a markdown field report, saves it off the main thread and
     * shows the result of the save as a toast.
     */
    fun exportEvidence() {
        viewModelScope.launch {
            // These are snapshots of the StateFlow values; if nothing is collecting them, they
            // hold the last cached value or the empty initial list.
            val msgs = messages.value
            val inbox = inbox.value
            val sum = Evidence.summarize(msgs, inbox, app.stats.stats.value)
            val text = Evidence.report(settings.value.displayName, sum, msgs, inbox)
            // Locale.US keeps the timestamp digits ASCII, giving a name of the form
            // rallelio_field_report_yyyyMMdd_HHmm.md at minute resolution.
            val name = "rallelio_field_report_" +
                SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date()) + ".md"
            // saveText runs on the IO dispatcher and its String result becomes the toast.
            _toast.value = withContext(Dispatchers.IO) {
                Downloads.saveText(app, name, "text/markdown", text)
            }
        }
    }

    /**
     * Unlike the other actions, this runs synchronously on the caller's thread with no coroutine.
     */
    fun resetFieldStats() {
        app.stats.reset()
        _toast.value = "Field-trial counters reset"
    }
}
