/*
 * Holds one immutable snapshot of the node's identity, routing, cloud, household and onboarding
 * preferences, with defaults for every field except nodeId and displayName. The derived costParams
 * and cloudUrl are recomputed on each read, so a copy() that changes alpha, beta, gamma,
 * ntfyServer or cloudTopic yields matching derived values.
 */
package com.rallelio.app.data

import com.rallelio.algorithms.Algorithm
import com.rallelio.algorithms.CostParams

/**
 * As a data class, instances compare by every field, blocked set included, and edits go through
 * copy().
 */
data class Settings(
    val nodeId: String,
    val displayName: String,
    val algorithm: Algorithm = Algorithm.DIJKSTRA,
    val alpha: Double = 1.0,
    val beta: Double = 50.0,
    val gamma: Double = 1.0,
    val ttl: Int = 15,
    val lsaIntervalSec: Int = 5,
    val webhookUrl: String = "",
    val passphrase: String = DEFAULT_PASSPHRASE,
    val gatewayMode: Boolean = false,
    val sosText: String = DEFAULT_SOS_TEXT,
    val cloudTopic: String = "",
    val cloudEnabled: Boolean = true,
    val blocked: Set<String> = emptySet(),
    val batteryOverride: Int = -1,           // -1 = no override
    val carrierMode: Boolean = false,
    val autoGateway: Boolean = true,
    val lang: String = "en",
    val people: Int = 1,
    val elderly: Boolean = false,
    val children: Boolean = false,
    val injured: Boolean = false,
    val disabled: Boolean = false,
    val trapped: Boolean = false,
    val water: Int = 0,
    val onboarded: Boolean = false,
    /** The ntfy server that CloudRelay and ControlRoom talk to. */
    val ntfyServer: String = DEFAULT_NTFY_SERVER,
) {
    /**
     * Built fresh on each read from alpha, beta and gamma in that order; with defaults this is
     * CostParams(1.0, 50.0, 1.0).
     */
    val costParams: CostParams
        get() = CostParams(alpha, beta, gamma)

    /**
     * Rebuilt on each read, so the topic path on ntfyServer always matches the current cloudTopic.
     */
    val cloudUrl: String
        get() = "$ntfyServer$cloudTopic"

    companion object {
        const val DEFAULT_PASSPHRASE = "rallelio-demo"
        const val DEFAULT_NTFY_SERVER = "https://ntfy.sh/"
        const val DEFAULT_SOS_TEXT = "SOS! I need urgent help at my location."
    }
}
