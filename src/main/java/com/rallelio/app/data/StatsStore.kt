package com.rallelio.app.data

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Durable "field statistics" counters: how many messages were relayed, how many distinct
 * peers were met, how many alerts were received and how many carrier hand-offs happened.
 * Stored locally on the device.
 * Counter ids: relayed, alerts, handoffs, and distinct peers (peers: nodeIds, count = size).
 */
class StatsStore(context: Context) {
    private val prefs = context.getSharedPreferences("rallelio_stats", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(load())
    val stats: StateFlow<FieldStats> = mutable.asStateFlow()

    private fun load(): FieldStats {
        // The "since" value is stamped only on the first load, or again by reset().
        if (!prefs.contains("since")) prefs.edit().putLong("since", System.currentTimeMillis()).apply()
        return FieldStats(
            since = prefs.getLong("since", System.currentTimeMillis()),
            relayed = prefs.getInt("relayed", 0),
            peersMet = prefs.getStringSet("peers", emptySet())?.size ?: 0,
            alertsReceived = prefs.getInt("alerts", 0),
            carrierHandoffs = prefs.getInt("handoffs", 0),
        )
    }

    /**
     * Read, increment and write happen under the instance lock, so concurrent bumps aren't lost.
     */
    @Synchronized private fun bump(key: String) {
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
        mutable.value = load()
    }

    fun relayed() = bump("relayed")
    fun alertReceived() = bump("alerts")
    fun carrierHandoff() = bump("handoffs")

    @Synchronized fun peerMet(nodeId: String) {
        // The set is copied because SharedPreferences forbids modifying the instance that
        // getStringSet returns.
        val s = (prefs.getStringSet("peers", emptySet()) ?: emptySet()).toMutableSet()
        // A nodeId seen before leaves both the stored set and the flow unchanged.
        if (s.add(nodeId)) {
            prefs.edit().putStringSet("peers", s).apply()
            mutable.value = load()
        }
    }

    @Synchronized fun reset() {
        // This clears every counter and the peer set, then restarts the "since" timestamp.
        prefs.edit().clear().putLong("since", System.currentTimeMillis()).apply()
        mutable.value = load()
    }
}
