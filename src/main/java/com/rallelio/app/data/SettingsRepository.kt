/*
 * Loads app settings from a private SharedPreferences file into a StateFlow and writes changes
 * back. load() builds a Settings from stored values or defaults, and the first time a node id or
 * cloud topic is missing it creates one and saves it. update() applies a caller's transform to the
 * current snapshot, then cleans and clamps the values as it writes them. It then reloads, so the
 * flow emits what was actually stored rather than the raw transform result. Observers collect
 * settings, and one-off readers use current.
 */
package com.rallelio.app.data

import android.content.Context

import com.rallelio.algorithms.Algorithm

import java.util.HashSet
import java.util.UUID

import kotlin.random.Random

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App settings backed by SharedPreferences. Generates a stable node UUID on first run.
 */
class SettingsRepository(context: Context) {
    private val prefs = context.getSharedPreferences("rallelio_settings", Context.MODE_PRIVATE)
    /**
     * Must follow prefs, because property initializers run in order and load() reads prefs.
     */
    private val mutable = MutableStateFlow(load())
    val settings: StateFlow<Settings> = mutable.asStateFlow()
    /**
     * Latest snapshot, read without collecting the flow.
     */
    val current: Settings get() = mutable.value

    private fun load(): Settings {
        var nodeId = prefs.getString("nodeId", null)
        // Only the first run lands here, and the id is saved so later loads, including the reload
        // inside update(), return the same value.
        if (nodeId == null) {
            nodeId = UUID.randomUUID().toString()
            prefs.edit().putString("nodeId", nodeId).apply()
        }
        // Cloud topic gets generated when missing or blank and then stays.
        val topic = prefs.getString("cloudTopic", null).let { stored ->
            if (!stored.isNullOrBlank()) stored else {
                // This 32-character alphabet has no l, o, 0 or 1, and six picks give topics like
                // "rallelio-k7p2xq".
                val chars = "abcdefghijkmnpqrstuvwxyz23456789"
                ("rallelio-" + (1..6).map { chars[Random.nextInt(chars.length)] }.joinToString(""))
                    .also { prefs.edit().putString("cloudTopic", it).apply() }
            }
        }
        // For a node id starting "3f9a", the default name is "Phone-3F9A".
        val defaultName = "Phone-" + nodeId.take(4).uppercase()
        return Settings(
            nodeId = nodeId,
            displayName = prefs.getString("displayName", defaultName) ?: defaultName,
            algorithm = runCatching {
                // An unknown stored name makes valueOf throw, and runCatching turns that into
                // DIJKSTRA.
                Algorithm.valueOf(prefs.getString("algorithm", Algorithm.DIJKSTRA.name)!!)
            }.getOrDefault(Algorithm.DIJKSTRA),
            alpha = prefs.getFloat("alpha", 1.0f).toDouble(),
            beta = prefs.getFloat("beta", 50.0f).toDouble(),
            gamma = prefs.getFloat("gamma", 1.0f).toDouble(),
            ttl = prefs.getInt("ttl", 15),
            lsaIntervalSec = prefs.getInt("lsaInterval", 5),
            webhookUrl = prefs.getString("webhook", "") ?: "",
            passphrase = prefs.getString("passphrase", Settings.DEFAULT_PASSPHRASE) ?: Settings.DEFAULT_PASSPHRASE,
            gatewayMode = prefs.getBoolean("gatewayMode", false),
            sosText = prefs.getString("sosText", Settings.DEFAULT_SOS_TEXT) ?: Settings.DEFAULT_SOS_TEXT,
            cloudTopic = topic,
            cloudEnabled = prefs.getBoolean("cloudEnabled", true),
            blocked = prefs.getStringSet("blocked", emptySet())?.toSet() ?: emptySet(),
            batteryOverride = prefs.getInt("batteryOverride", -1),
            carrierMode = prefs.getBoolean("carrierMode", false),
            autoGateway = prefs.getBoolean("autoGateway", true),
            lang = prefs.getString("lang", "en") ?: "en",
            people = prefs.getInt("people", 1),
            elderly = prefs.getBoolean("elderly", false),
            children = prefs.getBoolean("children", false),
            injured = prefs.getBoolean("injured", false),
            disabled = prefs.getBoolean("disabled", false),
            trapped = prefs.getBoolean("trapped", false),
            water = prefs.getInt("water", 0),
            onboarded = prefs.getBoolean("onboarded", false),
            ntfyServer = prefs.getString("ntfyServer", Settings.DEFAULT_NTFY_SERVER) ?: Settings.DEFAULT_NTFY_SERVER,
        )
    }

    /**
     * Serializes concurrent updates so that one read-transform-write-reload cannot interleave with
     * another.
     */
    @Synchronized
    fun update(transform: (Settings) -> Settings) {
        // nodeId is never written back, so any change a transform makes to it is lost when load()
        // rereads the stored id.
        val s = transform(mutable.value)
        // For example, " My Topic!" becomes "mytopic". A topic that cleans to empty is stored
        // blank, and the reload below then generates a fresh one.
        val cleanTopic = s.cloudTopic.trim().lowercase()
            .replace(Regex("[^a-z0-9_-]"), "")
        // Writes clamp rather than reject. For example, ttl 100 is stored as 64, batteryOverride 0
        // becomes -1, lang "fr" becomes "en", and a blank display name falls back to the Phone-
        // default, cut to 24 characters.
        prefs.edit()
            .putString("displayName", s.displayName.ifBlank { "Phone-" + s.nodeId.take(4).uppercase() }.take(24))
            .putString("algorithm", s.algorithm.name)
            .putFloat("alpha", s.alpha.toFloat())
            .putFloat("beta", s.beta.toFloat())
            .putFloat("gamma", s.gamma.toFloat())
            .putInt("ttl", s.ttl.coerceIn(1, 64))
            .putInt("lsaInterval", s.lsaIntervalSec.coerceIn(1, 60))
            .putString("webhook", s.webhookUrl.trim())
            .putString("passphrase", s.passphrase.ifEmpty { Settings.DEFAULT_PASSPHRASE })
            .putBoolean("gatewayMode", s.gatewayMode)
            .putString("sosText", s.sosText)
            .putString("cloudTopic", cleanTopic)
            .putBoolean("cloudEnabled", s.cloudEnabled)
            .putStringSet("blocked", HashSet(s.blocked))
            .putInt("batteryOverride", if (s.batteryOverride in 1..100) s.batteryOverride else -1)
            .putBoolean("carrierMode", s.carrierMode)
            .putBoolean("autoGateway", s.autoGateway)
            .putString("lang", if (s.lang == "ta") "ta" else "en")
            .putInt("people", s.people.coerceIn(1, 99))
            .putBoolean("elderly", s.elderly)
            .putBoolean("children", s.children)
            .putBoolean("injured", s.injured)
            .putBoolean("disabled", s.disabled)
            .putBoolean("trapped", s.trapped)
            .putInt("water", s.water.coerceIn(0, 4))
            .putBoolean("onboarded", s.onboarded)
            .putString("ntfyServer", s.ntfyServer)
            .apply()
        // apply() updates the in-memory preferences at once, so this reload sees the cleaned
        // values even before the disk write finishes.
        mutable.value = load()
    }
}
