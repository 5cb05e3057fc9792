package com.rallelio.app.mesh

import android.content.Context
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.rallelio.algorithms.Triage
import com.rallelio.app.data.AppDatabase
import com.rallelio.app.data.MessageEntity
import com.rallelio.app.data.SettingsRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.encodeToString

/**
 * MESH APPLICATION LAYER. Owns the radio (Google Nearby Connections),
 * runs the store-and-forward router with the selected cost-balancing algorithm,
 * and (when this node is a gateway) relays to the cloud.
 *
 * It exposes state as flows + emits log lines describing the routing decisions.
 */
class MeshManager(
    private val context: Context,
    private val db: AppDatabase,
    private val settingsRepo: SettingsRepository,
    private val locationProvider: LocationProvider,
) {
    private val nid = RuntimeNaming.newNodeId()
    val myId: String get() = nid
    val myNodeName: String get() = RuntimeNaming.shortName(nid)
    private val connections = Nearby.getConnectionsClient(context)

    /**
     * With SupervisorJob, one failing child coroutine does not cancel the other loops in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Decision log (+ persisted session log).
    private val sessionLog = SessionLog(context)
    val logFlow = sessionLog.flow

    // Overview state: totals and strategy history.
    private val totals = OverviewTotals(context)
    private val strategyHistory = StrategyHistory(context, maxSamples = 20)
    val appearanceFlow = settingsRepo.getSettings().map { it.appearance }
    val totalsFlow = totals.flow
    val strategyHistoryFlow = strategyHistory.flow
    // Currently active relay node, if any.
    private val _activeNodeFlow = MutableStateFlow<com.rallelio.app.relay.ActiveNode?>(null)
    val activeNodeFlow = _activeNodeFlow.asStateFlow()
    // Proactive carrier-to-carrier links: how many are active, and the (lat, lng) each targets.
    private val _peerLinkCountFlow = MutableStateFlow(0)
    val peerLinkCountFlow = _peerLinkCountFlow.asStateFlow()
    private val _peerLinkTargetsFlow = MutableStateFlow<List<Pair<Double, Double>>>(emptyList())
    val peerLinkTargetsFlow = _peerLinkTargetsFlow.asStateFlow()
    // Gateway side: how many cloud helps are currently active.
    private val _activeHelpsFlow = MutableStateFlow(0)
    val activeHelpsFlow = _activeHelpsFlow.asStateFlow()
    // The most recent cloud-help numeric outcomes.
    private val _recentHelpOutcomesFlow = MutableStateFlow<List<Long>>(emptyList())
    val recentHelpOutcomesFlow = _recentHelpOutcomesFlow.asStateFlow()
    private val msgHopStats = java.util.concurrent.ConcurrentHashMap<String, MutableList<Triple<Long, Int, Boolean>>>()
    private var carrierCeilingRemaining = com.rallelio.app.relay.ActiveNode.DEFAULT_CEILING_REMAINING

    // ---- engine/router ----
    private val engine = MultiSourceDijkstra(Routers.mdSp())
    private val graph = Graph(nid)
    @Volatile private var myClaimedLat: Double? = null
    @Volatile private var myClaimedLng: Double? = null
    // Geolocation-privacy policy.
    @Volatile private var coarseResolutionDeg: Double? = null
    @Volatile private var privacyDelaySeconds: Int = 0

    // ---- persisted stores ----
    private val seen = PersistentSeenStore(context)
    private val outbox = PersistentOutbox(context)
    private val dataCache = PersistentDataCache(context)
    private val bloom = SaltedBloomFilter(seed = 1337L)
    private val bloomHistory = mutableListOf<Pair<Long, String?>>()
    private val lastGossipedBloom = mutableMapOf<String, ByteArray>()

    // ---- multi-interface bookkeeping ----
    private val endpoints = HashMap<String, Neighbour>()
    private val neighbors = HashMap<String, Telemetry>()
    private var lastRadioActivity = System.currentTimeMillis()

    // ---- lifecycle ----
    private val started = AtomicBoolean(false)
    private val lifecycleMutex = Mutex()
    private val serviceId = "com.rallelio.mesh"

    val connectivity = Connectivity(locationProvider) {
        // Both coordinates are read once so the hints come from one consistent fix. They are empty
        // until both are set.
        val lat = myClaimedLat; val lng = myClaimedLng
        if (lat != null && lng != null) DecoyHints.hintsFor(lat, lng, settings.userTags) else emptyList()
    }

    val settings get() = connectivity.settings
    private fun activeStrategy(): MdStrategy = settings.algorithm.strategy(settings.costParams)

    data class Neighbour(val endpointId: String, val name: String, var nodeId: String? = null) {
        // Falls back to the endpoint id until the peer's node id is learned.
        val key get() = nodeId ?: endpointId
        var lastSeen = System.currentTimeMillis()
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // Only BYTES payloads carry mesh packets. asBytes() is null for file and stream
            // payloads, which are ignored here.
            val bytes = payload.asBytes() ?: return
            // Parsing and handling run on the IO scope rather than on the Nearby callback thread.
            scope.launch {
                val pkt = Packet.fromBytes(bytes) ?: return@launch
                // Packets from an endpoint whose node id is not yet known are dropped, so nothing
                // is routed or attributed to a bare endpoint id.
                val from = endpoints[endpointId]?.nodeId ?: return@launch
                lastRadioActivity = System.currentTimeMillis()
                handlePacket(pkt, from, endpointId)
            }
        }
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    fun start() {
        scope.launch {
            launch { runLoops() }
            // Re-apply routing whenever a routing-relevant setting changes.
            launch {
                settingsRepo.getSettings()
                    .map { listOf(it.algorithm, it.costParams, it.gatewayMode, it.autoGateway, it.carrierMode) }
                    .distinctUntilChanged()
                    .collect {
                        val alg = settings.algorithm
                        val gw = isGateway()
                        // The new strategy is installed before the graph is rebuilt, so the
                        // rebuild, the LSA and both retries use the new costs.
                        engine.setStrategy(alg.strategy(settings.costParams))
                        log(
                            LogKind.INFO,
                            "Routing = " + alg.label + (if (gw) " \u00b7 this phone is a GATEWAY" else "") +
                                (if (settings.carrierMode) " \u00b7 RESCUE CARRIER mode" else "")
                        )
                        rebuildGraph()
                        sendLsa()
                        retryPending()
                        // Cloud retries run only while this node counts as a gateway after the
                        // change.
                        if (gw) retryCloud()
                    }
            }
            // Block changes are collected separately so they never cause a strategy reset or an
            // LSA broadcast.
            launch {
                settingsRepo.getSettings()
                    .map { it.blockedIds }
                    .distinctUntilChanged()
                    .collect { applyBlocks(it) }
            }
        }
    }

    fun sendMessage(text: String, type: PacketType, dest: String, lat: Double?, lng: Double?, triage: TriageInfo?) {
        scope.launch {
            val now = System.currentTimeMillis()
            // With no triage info, urgency is 0.
            val urgency = triage?.urgency ?: 0
            val payload = crypto().encrypt(
                meshJson.encodeToString(Content(settings.displayName, text, triage))
            )
            val packet = Packet(
                Packet.idFor(myId, now, payload), type,
                Triage.queueKey(type == PacketType.CHAT, urgency), myId, dest,
                settings.ttl, emptyList(), lat, lng, payload, now, urgency,
            )
            // The message is stored as Queued before routing starts, so it appears locally even if
            // no route exists yet.
            db.messages().upsert(
                MessageEntity(
                    packet.msgId, type.name, true, myId, settings.displayName, dest, text, "Queued",
                    lat = lat,
                    lng = lng,
                    timestamp = now,
                    urgency = urgency,
                    triageSummary = triage?.summary() ?: "",
                )
            )
            // A locally sent packet goes through the same handleData path as relayed packets, with
            // null in place of a sender.
            handleData(packet, null)
        }
    }
}
