/*
 * Runs a phone-to-phone mesh over Nearby Connections. It finds and links nearby phones, measures
 * round-trip times with ping and pong, and floods link-state adverts so that each phone can
 * rebuild a routing graph. Each data packet goes to a ForwardingEngine, which decides whether to
 * deliver, forward, store or drop it. Stored packets sit in the pending table and are retried
 * after topology changes, routing-setting changes and each loop tick. Delivered messages go to the
 * database, are acknowledged back to their source and, on a gateway, are uploaded; a gateway also
 * turns signed control-room commands into UPDATE or ALERT packets. All callbacks hop onto one
 * single-threaded scope, [start] must run first, and every screen reads the flows that [publish]
 * and [log] feed.
 */
package com.rallelio.app.mesh

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.rallelio.algorithms.ANY_GATEWAY
import com.rallelio.algorithms.Decision
import com.rallelio.algorithms.ForwardingEngine
import com.rallelio.algorithms.Graph
import com.rallelio.algorithms.NodeInfo
import com.rallelio.algorithms.PacketHeader
import com.rallelio.algorithms.RoutingStrategy
import com.rallelio.algorithms.Triage
import com.rallelio.app.data.InboxEntity
import com.rallelio.app.data.MeshDatabase
import com.rallelio.app.data.MessageEntity
import com.rallelio.app.data.MsgStatus
import com.rallelio.app.data.PendingPacketEntity
import com.rallelio.app.data.Settings
import com.rallelio.app.data.SettingsRepository
import com.rallelio.app.data.StatsStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * MESH APPLICATION LAYER. Owns the radio (Google Nearby Connections),
 * runs the store-and-forward router with the selected cost-balancing algorithm,
 * and (when this node is a gateway) relays to the cloud.
 *
 * It exposes state as flows + emits log lines describing the routing decisions.
 */
class MeshManager(
    private val context: Context,
    private val db: MeshDatabase,
    internal val settingsRepo: SettingsRepository,
    private val device: DeviceStatus,
    internal val notifier: Notifier,
    internal val stats: StatsStore,
) {
    /**
     * Read once when the manager is built, so it stays fixed for this instance even if the stored
     * settings change later.
     */
    val myId: String = settingsRepo.current.nodeId
    internal val client = Nearby.getConnectionsClient(context)

    /**
     * With SupervisorJob, one failing child coroutine does not cancel the other loops in this
     * scope. One thread at a time runs them, so radio callbacks are handled in the order they came.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    // Decision log, state for the screens, and every transmission for the map.
    private val _log = MutableStateFlow<List<LogEvent>>(emptyList())
    /**
     * Holds at most the last 200 events, because [log] trims the list on each append.
     */
    val log: StateFlow<List<LogEvent>> = _log.asStateFlow()
    /**
     * Holds only the node id until the first [publish] fills in the rest.
     */
    private val _state = MutableStateFlow(MeshState(myId = myId))
    val state: StateFlow<MeshState> = _state.asStateFlow()
    /**
     * sendTo uses tryEmit, so when the 64 extra slots are full a flight is dropped instead of
     * blocking the radio path.
     */
    private val _flights = MutableSharedFlow<Flight>(extraBufferCapacity = 64)
    val flights: SharedFlow<Flight> = _flights.asSharedFlow()

    // ---- engine/router ----
    private val engine = ForwardingEngine(activeStrategy())
    /**
     * rebuildGraph replaces the whole graph in one write, so readers that copy the reference once
     * see a consistent snapshot.
     */
    @Volatile private var graph = Graph()

    // ---- link state, alerts, control room ----
    private val lsas = ConcurrentHashMap<String, Lsa>()
    /**
     * Maps a node id to its last measured round trip in ms, which is never below 1. The entry is
     * removed when the link to that node drops.
     */
    private val rtts = ConcurrentHashMap<String, Double>()
    /**
     * Seeded from the clock, so the numbers sent after a restart will usually be higher than
     * earlier ones; other phones keep an LSA only if its number is higher than the one they hold.
     */
    private val lsaSeq = AtomicLong(System.currentTimeMillis())
    /**
     * Written by the internet-status collector in [start] and read by [isGateway].
     */
    @Volatile private var hasInternet = false
    /**
     * Every alert held, with no two sharing a msgId (onAlert checks this). Nothing in this class
     * removes entries.
     */
    private val alerts = CopyOnWriteArrayList<Packet>()
    /**
     * Serialises passes of retryPending, so two concurrent passes cannot forward the same pending
     * row twice.
     */
    private val pendingMutex = Mutex()
    /**
     * Serialises retryCloud, so the same inbox row is not uploaded by two passes at once.
     */
    private val cloudMutex = Mutex()
    /**
     * Id of the last control-room message read. It is kept only in memory, so after a new instance
     * the first poll asks for "all".
     */
    private var lastCommandId: String? = null

    // ---- multi-interface bookkeeping ----
    internal val names = ConcurrentHashMap<String, String>()
    /**
     * Endpoint id mapped to the neighbour, including links still being set up; only ids also in
     * [connected] count as usable links.
     */
    internal val endpoints = ConcurrentHashMap<String, Neighbour>()
    /**
     * Endpoint id mapped to the phone found by discovery; runLoops offers each entry to
     * maybeConnect on every tick.
     */
    internal val discovered = ConcurrentHashMap<String, Discovered>()
    /**
     * Endpoint ids whose link is up. Routing, pings and LSAs use only these.
     */
    internal val connected: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Endpoints with a link request in flight. The result of add in maybeConnect stops a second
     * request to the same endpoint.
     */
    internal val pendingRequests: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal var lastRadioActivity = System.currentTimeMillis()

    // ---- lifecycle ----
    private val started = AtomicBoolean(false)
    /**
     * Advertising and discovery use the same id, so only phones running this service find each
     * other.
     */
    internal val serviceId = "com.rallelio.app.MESH"

    /**
     * Reads the current settings on every access. Code that needs several values to agree copies
     * them once, as publish and pollControlRoom do.
     */
    internal val settings: Settings get() = settingsRepo.current
    /**
     * The node id comes before the "|" and the display name after it, e.g. "ab12|Ana".
     */
    internal val endpointName: String get() = "$myId|${settings.displayName}"
    private fun activeStrategy(): RoutingStrategy = settings.algorithm.strategy(settings.costParams)
    /**
     * Built fresh from the current passphrase on each call, so a passphrase change applies to the
     * next packet sealed or opened.
     */
    private fun crypto() = PassphraseCrypto(settings.passphrase)

    /** A linked (or linking) phone. */
    data class Neighbour(val endpointId: String, val nodeId: String, val name: String)

    /** A phone found by discovery; [attempts] counts link requests since the last success. */
    data class Discovered(val endpointId: String, val nodeId: String, val name: String, val time: Long) {
        // Raised by maybeConnect each time a request is actually sent.
        var attempts = 0
    }

    internal val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // asBytes is null for non-byte payloads, and those are ignored.
            val bytes = payload.asBytes() ?: return
            scope.launch {
                val pkt = Packet.fromBytes(bytes) ?: return@launch
                // A packet from an endpoint that is not in [endpoints] is dropped, for example one
                // that arrives after dropLink has removed that endpoint.
                val from = endpoints[endpointId]?.nodeId ?: return@launch
                lastRadioActivity = System.currentTimeMillis()
                handlePacket(pkt, from, endpointId)
            }
        }
        // Transfer progress is not tracked; every payload is handled once, when it is received.
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    internal val lifecycleCallback = MeshManagerLifecycleCallback(this)

    private val discoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // Both discovery events move onto the single-threaded scope, so they are handled in
            // order with the packets.
            scope.launch { onEndpointFound(info, endpointId) }
        }
        override fun onEndpointLost(endpointId: String) {
            scope.launch { onEndpointLost(endpointId) }
        }
    }

    fun start() {
        // The compare-and-set makes a second call a no-op until [stop] resets the flag.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            // The radio starts before any loop or watcher is launched.
            startRadio()
            launch { runLoops() }
            // Re-apply routing whenever a routing-relevant setting changes.
            launch {
                // Only these five settings trigger a re-apply; changes to other settings, such as
                // the display name, do not. The list's equality check drops emissions where none
                // of the five changed. The first value also passes, so the routing line is logged
                // once at start.
                settingsRepo.settings
                    .map { listOf(it.algorithm, it.costParams, it.gatewayMode, it.autoGateway, it.carrierMode) }
                    .distinctUntilChanged()
                    .collect {
                        val alg = settings.algorithm
                        val gw = isGateway()
                        // New decisions use the swapped strategy from here on; packets already
                        // forwarded are not re-routed.
                        engine.strategy = alg.strategy(settings.costParams)
                        log(
                            LogKind.INFO,
                            "Routing = " + alg.label + (if (gw) " \u00b7 this phone is a GATEWAY" else "") +
                                (if (settings.carrierMode) " \u00b7 RESCUE CARRIER mode" else "")
                        )
                        // The graph is rebuilt first because isGateway may have changed. The LSA
                        // then advertises the new gateway flag, and pending packets retry on the
                        // new graph.
                        rebuildGraph()
                        sendLsa()
                        retryPending()
                        if (gw) retryCloud()
                        publish()
                    }
            }
            // Each watcher runs as a child of this scope, so [stop] cancels it together with the
            // loops.
            launch { BlockedWatcher(this@MeshManager)() }
            launch { AdvertisingNameWatcher(this@MeshManager)() }
            launch { BatteryOverrideWatcher(this@MeshManager)() }
            launch {
                // hasInternet is set on every emission, before the duplicates are filtered, while
                // the collector sees only real changes.
                device.internet.onEach { hasInternet = it }.distinctUntilChanged()
                    .collect(InternetStatusCollector(this@MeshManager))
            }
        }
    }

    /** Stops the radio and the loops; [start] starts them again. */
    fun stop() {
        if (!started.compareAndSet(true, false)) return
        // Cancels the children but not the SupervisorJob, so the same scope can launch again on
        // the next [start].
        scope.coroutineContext.cancelChildren()
        stopRadio()
        // The state now reports running = false.
        publish()
    }

    /** Restarts advertising and discovery, e.g. when Bluetooth comes back on. */
    fun restartRadio() {
        // Does nothing before [start] or after [stop].
        if (!started.get()) return
        scope.launch {
            stopRadio()
            startRadio()
            publish()
        }
    }

    /**
     * P2P_CLUSTER lets each phone advertise and discover at once and hold links to several phones.
     */
    private fun startRadio() {
        client.startAdvertising(
            endpointName, serviceId, lifecycleCallback,
            AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build(),
        )
        client.startDiscovery(serviceId, discoveryCallback, DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        log(LogKind.LINK, "Advertising as ${settings.displayName}, scanning for nearby phones")
    }

    private fun stopRadio() {
        client.stopAdvertising()
        client.stopDiscovery()
        client.stopAllEndpoints()
        // Clearing all four tables lets maybeConnect request links again after the radio restarts.
        endpoints.clear(); connected.clear(); discovered.clear(); pendingRequests.clear()
    }

    /**
     * Each tick pings, re-advertises, retries, relinks and expires old data; the wait comes first,
     * so the first tick runs one interval after start.
     */
    private suspend fun runLoops() {
        while (scope.isActive) {
            // The interval is read on every turn, so a change applies from the next tick on.
            delay(settings.lsaIntervalSec * 1000L)
            // Each pong sets rtts for that neighbour, and the next LSA and graph rebuild use it.
            connected.forEach { id -> endpoints[id]?.let { sendPing(it) } }
            sendLsa()
            retryPending()
            discovered.values.forEach { maybeConnect(it) }
            // Example: with STALE_MS at one hour, outgoing messages and kept packets from before
            // one hour ago are failed or deleted.
            val stale = System.currentTimeMillis() - STALE_MS
            db.messages().failStale(stale)
            db.pending().deleteOlderThan(stale)
            // Runs only on a gateway with the cloud enabled and a topic set.
            if (isGateway() && settings.cloudEnabled && settings.cloudTopic.isNotBlank()) pollControlRoom()
        }
    }

    // ---- radio layer ----

    internal fun log(kind: LogKind, text: String) {
        // Appends and then keeps the newest 200, e.g. a 201st event drops the oldest.
        _log.update { (it + LogEvent(System.currentTimeMillis(), kind, text)).takeLast(200) }
    }

    /**
     * Falls back to the name learned from LSAs, then to the first 6 characters of the id.
     */
    fun nameOf(id: String): String = if (id == myId) settings.displayName else names[id] ?: id.take(6)

    /**
     * A phone is a gateway if it is forced on, or if auto mode is on and the device reports
     * internet.
     */
    internal fun isGateway(): Boolean = settings.gatewayMode || (settings.autoGateway && hasInternet)

    /**
     * Only a neighbour whose link is up counts. If two endpoints carry the same node id, the first
     * one found is used.
     */
    private fun endpointOf(nodeId: String): String? =
        endpoints.values.firstOrNull { it.nodeId == nodeId && it.endpointId in connected }?.endpointId

    internal fun isConnectedTo(nodeId: String): Boolean = endpointOf(nodeId) != null

    internal fun maybeConnect(d: Discovered) {
        // Skips blocked phones, phones already linked and endpoints with a request in flight.
        // Because add runs last, a skipped phone never gets a pending entry.
        if (d.nodeId in settings.blocked || isConnectedTo(d.nodeId) || !pendingRequests.add(d.endpointId)) return
        d.attempts++
        client.requestConnection(endpointName, d.endpointId, lifecycleCallback)
            .addOnFailureListener { e -> scope.launch { onMaybeConnectFailure(d, e) } }
    }

    /**
     * The two known status codes map to short texts; any other error falls back to its message or
     * class name.
     */
    internal fun friendly(e: Exception): String = when ((e as? ApiException)?.statusCode) {
        ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN -> "phone out of reach"
        ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED -> "refused"
        else -> e.message ?: e.javaClass.simpleName
    }

    /**
     * endpoints and pendingRequests are cleaned in every case. Logging and the topology update
     * happen only if the link was actually up, so dropping a half-open link stays quiet. fmt must
     * hold one %s for the name.
     */
    internal suspend fun dropLink(endpointId: String, fmt: String) {
        pendingRequests.remove(endpointId)
        val n = endpoints.remove(endpointId)
        if (!connected.remove(endpointId)) return
        log(LogKind.LINK, fmt.format(n?.name ?: endpointId))
        // Drops the stale RTT, so a later relink measures afresh.
        n?.let { rtts.remove(it.nodeId) }
        onTopologyChanged()
    }

    /**
     * Links to blocked phones are cut. Discovered phones no longer blocked get a link attempt, so
     * unblocking relinks without waiting for a tick.
     */
    internal suspend fun applyBlocks(blocked: Set<String>) {
        endpoints.values.filter { it.nodeId in blocked }.forEach {
            client.disconnectFromEndpoint(it.endpointId)
            dropLink(it.endpointId, "Link to %s blocked")
        }
        discovered.values.filter { it.nodeId !in blocked }.forEach { maybeConnect(it) }
        publish()
    }

    /**
     * The graph is rebuilt before the LSA and the retry, so both use the new links.
     */
    internal suspend fun onTopologyChanged() {
        rebuildGraph()
        sendLsa()
        retryPending()
        publish()
    }

    /**
     * Fire and forget: the result of sendPayload is not watched, and the flight is recorded even
     * if the send fails.
     */
    private fun sendTo(endpointId: String, p: Packet) {
        client.sendPayload(endpointId, Payload.fromBytes(p.toBytes()))
        lastRadioActivity = System.currentTimeMillis()
        _flights.tryEmit(Flight(myId, endpoints[endpointId]?.nodeId ?: endpointId, p.type))
    }

    /**
     * The body carries the send time; the pong sends it back unchanged, so this phone can measure
     * the round trip without keeping state.
     */
    internal fun sendPing(n: Neighbour) {
        val now = System.currentTimeMillis()
        val body = MeshJson.encodeToString(PingBody(now))
        sendTo(n.endpointId, Packet(Packet.idFor(myId, now, body), PacketType.PING, 0, myId, n.nodeId, 1, payload = body, timestamp = now))
    }

    private suspend fun handlePacket(p: Packet, from: String, endpointId: String) {
        when (p.type) {
            PacketType.LSA -> onLsa(p, endpointId)
            // The reply keeps the original payload, so the sender's own timestamp comes back.
            PacketType.PING -> sendTo(endpointId, p.copy(type = PacketType.PONG, src = myId, dest = from))
            PacketType.PONG -> {
                val sent = runCatching { MeshJson.decodeFromString<PingBody>(p.payload) }.getOrNull() ?: return
                // Example: a ping sent at 1000 ms whose pong arrives at 1040 gives 40; a 0 ms
                // result becomes 1.
                rtts[from] = (System.currentTimeMillis() - sent.sentAt).coerceAtLeast(1).toDouble()
                publish()
            }
            // Alerts bypass the engine and are flooded by onAlert.
            PacketType.ALERT -> onAlert(p, endpointId)
            else -> handleData(p, from)
        }
    }

    // ---- link state ----

    private fun battery(): Int = settings.batteryOverride.takeIf { it in 1..100 } ?: device.batteryPercent()

    /**
     * Lists each linked neighbour with its RTT (null if not measured yet), raises the sequence
     * number and sends to every link with TTL 1; other phones spread it further via onLsa.
     */
    internal fun sendLsa() {
        val links = connected.mapNotNull { endpoints[it]?.nodeId }.map { NeighbourLink(it, rtts[it]) }
        val lsa = Lsa(myId, settings.displayName, lsaSeq.incrementAndGet(), battery(), isGateway(), links, settings.carrierMode)
        val body = MeshJson.encodeToString(lsa)
        val p = Packet(Packet.idFor(myId, lsa.seqNo, body), PacketType.LSA, 0, myId, "*", 1, payload = body, timestamp = System.currentTimeMillis())
        connected.forEach { sendTo(it, p) }
    }

    private suspend fun onLsa(p: Packet, fromEndpoint: String) {
        val lsa = runCatching { MeshJson.decodeFromString<Lsa>(p.payload) }.getOrNull() ?: return
        // This phone's own LSA coming back through the mesh is ignored.
        if (lsa.nodeId == myId) return
        // The check and the store run under one lock, so two copies with the same number cannot
        // both pass. The return inside the lock leaves onLsa, which also stops flooding loops.
        val old = synchronized(lsas) {
            val old = lsas[lsa.nodeId]
            if (old != null && old.seqNo >= lsa.seqNo) return
            lsas[lsa.nodeId] = lsa
            old
        }
        names[lsa.nodeId] = lsa.name
        // Relayed to every link except the one it came from; receivers that already hold this
        // number drop it.
        connected.filter { it != fromEndpoint }.forEach { sendTo(it, p) }
        // Only a change of content, not the periodic new seqNo, rebuilds the routes.
        if (old?.copy(seqNo = 0) != lsa.copy(seqNo = 0)) {
            // Pending packets retry only when the routes may really have changed.
            rebuildGraph()
            retryPending()
            publish()
        }
    }

    /** Rebuilds the graph from this phone's own links and the newest LSA of every other phone. */
    internal fun rebuildGraph() {
        // Built from scratch on every call, so links that have dropped simply disappear.
        val g = Graph()
        g.addNode(NodeInfo(myId, battery(), isGateway()))
        val others = lsas.values.filter { it.nodeId != myId }
        others.forEach { g.addNode(NodeInfo(it.nodeId, it.batteryPercent, it.hasInternet)) }
        // Own edges use the measured RTT, or 1.0 until a pong arrives.
        connected.mapNotNull { endpoints[it]?.nodeId }.forEach { g.addEdge(myId, it, rtts[it] ?: 1.0) }
        // Edges that other phones report toward this phone are skipped, so this phone's live links
        // alone decide its own edges.
        others.forEach { l -> l.neighbours.filter { it.nodeId != myId }.forEach { g.addEdge(l.nodeId, it.nodeId, it.rttMs ?: 1.0) } }
        // Published by a single reference write; concurrent readers keep whichever graph they
        // copied.
        graph = g
    }

    internal fun publish() {
        // Settings and graph are copied once, so the whole state comes from one snapshot.
        val s = settings
        val g = graph
        val linked = connected.mapNotNull { endpoints[it] }
        // Found and linked phones merged, with each node id listed once.
        val peerIds = (discovered.values.map { it.nodeId } + linked.map { it.nodeId }).distinct()
        _state.value = MeshState(
            running = started.get(),
            myId = myId,
            myName = s.displayName,
            peers = peerIds.map { PeerUi(it, nameOf(it), isConnectedTo(it), it in s.blocked, rtts[it]) },
            neighbours = linked.map { NeighbourUi(it.nodeId, nameOf(it.nodeId), rtts[it.nodeId]) },
            nodes = g.nodes.toList(),
            links = g.edges().map { it.first to it.second },
            battery = battery(),
            hasInternet = hasInternet,
            gateway = isGateway(),
            latestAlert = alerts.lastOrNull()?.let { runCatching { MeshJson.decodeFromString<AlertBody>(it.payload) }.getOrNull() },
        )
    }

    // ---- sending, store and forward ----

    fun sendMessage(type: PacketType, text: String, dest: String, lat: Double?, lng: Double?, triage: TriageInfo? = null) {
        // Returns at once; the work runs on the scope in order with radio events.
        scope.launch {
            val now = System.currentTimeMillis()
            val urgency = triage?.urgency ?: 0
            // Only the content is encrypted; ids, destination, TTL and hops stay readable so other
            // phones can route without the passphrase.
            val payload = crypto().encrypt(
                MeshJson.encodeToString(Content(settings.displayName, text, triage))
            )
            val packet = Packet(
                Packet.idFor(myId, now, payload), type,
                Triage.queueKey(type == PacketType.CHAT, urgency), myId, dest,
                settings.ttl, emptyList(), lat, lng, payload, now, urgency,
            )
            // Saved as "Queued" before routing, so the message shows even if no route exists yet.
            db.messages().upsert(
                MessageEntity(
                    packet.msgId, type.name, true, myId, settings.displayName, dest, text, "Queued",
                    lat = lat,
                    lng = lng,
                    timestamp = now,
                    urgency = urgency,
                    triage = triage?.summary() ?: "",
                )
            )
            // A null cameFrom marks the packet as created on this phone.
            handleData(packet, null)
        }
    }

    private fun header(p: Packet) = PacketHeader(p.msgId, p.src, p.dest, p.ttl, p.hops)

    private suspend fun handleData(p: Packet, cameFrom: String?) {
        // Reads the graph reference once, so the whole decision uses one snapshot.
        when (val d = engine.onReceive(graph, myId, isGateway(), header(p), cameFrom)) {
            // Adds this phone to the hops unless it is already last, e.g. [a, b] becomes [a, b,
            // me], so pathOf and the ACK route end here.
            Decision.Deliver -> deliver(if (p.hops.lastOrNull() == myId) p else p.copy(hops = p.hops + myId))
            is Decision.Forward -> forward(p.copy(ttl = d.newTtl, hops = d.newHops), d.to)
            is Decision.Store -> store(p.copy(ttl = d.newTtl, hops = d.newHops), cameFrom)
            is Decision.Drop -> if (d.reason != "duplicate") log(LogKind.ROUTE, "Dropped ${p.type} from ${nameOf(p.src)}: ${d.reason}")
        }
    }

    /**
     * Sends to every chosen next hop that has a live link and drops it from the pending table.
     */
    private suspend fun forward(p: Packet, to: List<String>) {
        // Next hops whose link is not up are left out.
        val links = to.mapNotNull { nodeId -> endpointOf(nodeId)?.let { nodeId to it } }
        // With no live link, the packet is stored with cameFrom set to the hop before the last
        // one, or null when hops has fewer than two entries.
        if (links.isEmpty()) return store(p, p.hops.getOrNull(p.hops.size - 2))
        val names = links.joinToString { nameOf(it.first) }
        // Status and counters are written before the packet leaves, so a returning ACK has the last word.
        if (p.src == myId) {
            // Only this phone's own user messages get RELAYING; for other phones' traffic, only
            // SOS and MEDICAL relays are counted and notified.
            if (p.type.isUserMessage) db.messages().setStatus(p.msgId, MsgStatus.RELAYING)
        } else if (p.type == PacketType.SOS || p.type == PacketType.MEDICAL) {
            stats.relayed()
            notifier.relayed(p.type.name, nameOf(p.src), names)
        }
        links.forEach { sendTo(it.second, p) }
        // Runs after sending, so a packet retried from the pending table leaves it once handed on.
        db.pending().delete(p.msgId)
        log(LogKind.ROUTE, "${p.type} from ${nameOf(p.src)} → $names (${settings.algorithm.label})")
    }

    /** Keeps a packet with no next hop; an emergency is handed to a linked rescue carrier if there is one. */
    private suspend fun store(p: Packet, cameFrom: String?) {
        // Only packets addressed to any gateway can go to a carrier; everything else waits for a
        // route.
        if (p.dest == ANY_GATEWAY && handToCarrier(p)) return
        // Keyed by msgId, so storing the same packet again replaces its row.
        db.pending().upsert(PendingPacketEntity(p.msgId, p.toJson(), p.priority, cameFrom, System.currentTimeMillis()))
        log(LogKind.ROUTE, "No route yet for ${p.type} from ${nameOf(p.src)}: kept until a link appears")
    }

    private suspend fun handToCarrier(p: Packet): Boolean {
        // A carrier is a linked phone whose latest LSA has the carrier flag and which is not
        // already in the packet's hops, so a packet never goes back to a carrier it passed
        // through.
        val carrier = connected.mapNotNull { endpoints[it] }
            .firstOrNull { lsas[it.nodeId]?.isCarrier == true && it.nodeId !in p.hops } ?: return false
        stats.carrierHandoff()
        if (p.src == myId) db.messages().setStatus(p.msgId, MsgStatus.CARRIED)
        sendTo(carrier.endpointId, p)
        db.pending().delete(p.msgId)
        log(LogKind.ROUTE, "${p.type} from ${nameOf(p.src)} handed to rescue carrier ${carrier.name}")
        return true
    }

    /** Sends the kept packets again, best first, with the routes as they are now. */
    internal suspend fun retryPending() = pendingMutex.withLock {
        // Each row is decided again on the current graph; rows whose JSON no longer parses are
        // skipped and left in place.
        for (row in db.pending().all()) {
            val p = Packet.fromJson(row.packetJson) ?: continue
            // A packet for any gateway that is kept on a phone which has since become a gateway is
            // delivered here.
            if (p.dest == ANY_GATEWAY && isGateway()) {
                db.pending().delete(p.msgId)
                deliver(p)
                continue
            }
            // decrement = false stops a retry from using up TTL again. A Store result keeps the
            // row unless a carrier takes the packet; any other result removes it.
            when (val d = engine.route(graph, myId, header(p), row.cameFrom, decrement = false)) {
                is Decision.Forward -> forward(p.copy(hops = d.newHops), d.to)
                is Decision.Store -> if (p.dest == ANY_GATEWAY) handToCarrier(p)
                else -> db.pending().delete(p.msgId)
            }
        }
    }

    // ---- delivery ----

    private fun pathOf(hops: List<String>) = hops.joinToString(" → ") { if (it == myId) "me" else nameOf(it) }

    private fun open(p: Packet): Content? {
        // Null if the passphrase differs or the decrypted text is not valid Content; the caller
        // then drops the packet.
        val c = crypto().decrypt(p.payload)?.let { runCatching { MeshJson.decodeFromString<Content>(it) }.getOrNull() }
        if (c == null) log(LogKind.ROUTE, "${p.type} from ${nameOf(p.src)} could not be opened: another passphrase?")
        return c
    }

    private suspend fun deliver(p: Packet) {
        // Counts the links, not the phones: hops [a, b, me] gives 2.
        val hops = p.hops.size - 1
        when (p.type) {
            PacketType.SOS, PacketType.MEDICAL, PacketType.SAFE -> {
                val c = open(p) ?: return
                val now = System.currentTimeMillis()
                val entry = InboxEntity(
                    p.msgId, p.type.name, p.src, c.name, c.text, p.lat, p.lng, p.timestamp, now, hops, pathOf(p.hops),
                    urgency = p.urgency, triage = c.triage?.summary() ?: "",
                )
                // A -1 result is treated as already received, so the notification, ACK and upload
                // are not repeated.
                if (db.inbox().insert(entry) == -1L) return
                log(LogKind.ROUTE, "📥 ${p.type} from ${c.name} reached this gateway over $hops hop(s)")
                notifier.sosReceived(p.type.name, c.name, c.text, p.lat, p.lng, hops)
                // The ACK goes out before the upload, so the sender learns of delivery even if the
                // cloud is unreachable.
                sendAck(p)
                publish()
                retryCloud()
            }
            PacketType.CHAT -> {
                val c = open(p) ?: return
                // Upserted by msgId, so a duplicate chat overwrites its row instead of adding one.
                db.messages().upsert(
                    MessageEntity(
                        p.msgId, p.type.name, false, p.src, c.name, myId, c.text, MsgStatus.RECEIVED,
                        hops, pathOf(p.hops), timestamp = p.timestamp,
                    )
                )
                notifier.chatReceived(c.name, c.text, hops)
                sendAck(p)
            }
            PacketType.ACK -> {
                val ack = runCatching { MeshJson.decodeFromString<AckBody>(p.payload) }.getOrNull() ?: return
                val m = db.messages().get(ack.ackFor) ?: return
                // Later ACKs for a message that is already delivered are ignored.
                if (m.status == MsgStatus.DELIVERED) return
                // Measured from the time the message was created here, so it includes any time
                // spent stored.
                val latency = System.currentTimeMillis() - m.timestamp
                db.messages().markDelivered(m.msgId, ack.route.size - 1, pathOf(ack.route), latency)
                notifier.delivered(m.type, ack.gatewayName, ack.route.size - 1, latency)
                log(LogKind.ROUTE, "✅ ${m.type} delivered to ${ack.gatewayName} in ${ack.route.size - 1} hop(s)")
            }
            PacketType.UPDATE -> {
                val c = open(p) ?: return
                // An UPDATE without rescue data is ignored.
                val rescue = c.rescue ?: return
                db.messages().setRescue(rescue.forMsgId, rescue.status, c.text)
                notifier.rescueUpdate(RescueStatus.label(rescue.status), c.text)
                log(LogKind.CLOUD, "🚤 ${RescueStatus.label(rescue.status)}")
            }
            else -> {}
        }
    }

    private suspend fun sendAck(p: Packet) {
        val now = System.currentTimeMillis()
        // The route is the delivered packet's hops, so the sender learns the path and the hop
        // count.
        val body = MeshJson.encodeToString(AckBody(p.msgId, p.hops, settings.displayName, now))
        // Routed like any new message from this phone back to the original source.
        handleData(Packet(Packet.idFor(myId, now, body), PacketType.ACK, 0, myId, p.src, settings.ttl, payload = body, timestamp = now), null)
    }

    // ---- alerts ----

    private suspend fun onAlert(p: Packet, fromEndpoint: String?) {
        // An alert whose body does not parse is neither kept nor relayed.
        val body = runCatching { MeshJson.decodeFromString<AlertBody>(p.payload) }.getOrNull() ?: return
        // Check and add under one lock, so an alert arriving on two links is processed once.
        synchronized(alerts) {
            if (alerts.any { it.msgId == p.msgId }) return
            alerts += p
        }
        stats.alertReceived()
        notifier.alert(body.level, body.title, body.text)
        log(LogKind.CLOUD, "📢 ${body.level}: ${body.title}")
        // A null fromEndpoint, used for control-room alerts, sends to every link.
        connected.filter { it != fromEndpoint }.forEach { sendTo(it, p) }
        publish()
    }

    /** Gives a newly linked phone every alert this phone holds. */
    internal fun shareAlertsWith(endpointId: String) = alerts.forEach { sendTo(endpointId, it) }

    // ---- cloud and control room ----

    private suspend fun upload(e: InboxEntity) {
        val r = CloudRelay.push(e, settings, settings.displayName)
        // The result is stored on the row; retryCloud uploads only rows that notPushed still
        // returns.
        db.inbox().setCloudStatus(e.msgId, r.status, r.ok)
        log(LogKind.CLOUD, "☁ ${e.type} from ${e.srcName}: ${r.status}")
    }

    /** Uploads the received SOS that are not uploaded yet. */
    internal suspend fun retryCloud() = cloudMutex.withLock {
        // Called after each new SOS and whenever this phone becomes a gateway.
        db.inbox().notPushed().forEach { upload(it) }
    }

    suspend fun sendCloudTest(): String = CloudRelay.test(settings, settings.displayName).status

    private suspend fun pollControlRoom() {
        val s = settings
        // Asks only for messages after the last one read, or "all" on the first poll.
        for (polled in ControlRoom.poll(s.ntfyServer, s.cloudTopic, lastCommandId ?: "all")) {
            // Advanced before the checks, so rejected or unknown commands are not read again.
            lastCommandId = polled.id
            val c = polled.command ?: continue
            if (!ControlRoom.verify(s.passphrase, c)) {
                log(LogKind.CLOUD, "Ignored a control-room command that is unsigned, forged or stale")
                continue
            }
            when (c.cmd) {
                RescueStatus.DISPATCHED, RescueStatus.RESCUED -> {
                    // Commands for an SOS that is not in this phone's inbox are skipped without a
                    // reply event.
                    val sos = db.inbox().get(c.msgId) ?: continue
                    db.inbox().setRescue(c.msgId, c.cmd)
                    val body = crypto().encrypt(MeshJson.encodeToString(Content(s.displayName, c.note, rescue = RescueInfo(c.msgId, c.cmd))))
                    // The packet id comes from the signature's hash, so the same command, even
                    // from another gateway, always gives the same id.
                    handleData(Packet(Packet.sha256(c.sig), PacketType.UPDATE, 0, myId, sos.src, s.ttl, payload = body, timestamp = c.ts), null)
                    log(LogKind.CLOUD, "🚤 ${RescueStatus.label(c.cmd)} for ${sos.srcName}: sent back over the mesh")
                }
                "ALERT" -> {
                    val body = MeshJson.encodeToString(AlertBody(c.title, c.text, c.level, issuedAt = c.ts))
                    onAlert(Packet(Packet.sha256(c.sig), PacketType.ALERT, 0, myId, "*", s.ttl, payload = body, timestamp = c.ts), null)
                }
                else -> continue
            }
            // Only handled commands reach here; each skip above uses continue, so no event is
            // posted for it.
            ControlRoom.postEvent(s.ntfyServer, s.cloudTopic, buildJsonObject {
                put("event", c.cmd); put("msgId", c.msgId); put("title", c.title); put("gateway", s.displayName)
            })
        }
    }

    suspend fun clearData() {
        // Clears messages, inbox and pending packets; alerts and link state in memory stay.
        db.messages().clear()
        db.inbox().clear()
        db.pending().clear()
    }

    companion object {
        /** Outgoing messages and kept packets older than this have failed. */
        const val STALE_MS = 60 * 60_000L
    }
}
