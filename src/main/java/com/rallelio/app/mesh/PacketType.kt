/*
 * Enumerates serializable mesh packet kinds, each with an integer priority.
 */
package com.rallelio.app.mesh

import kotlinx.serialization.Serializable

@Serializable
enum class PacketType(val priority: Int) {
    SOS(0), MEDICAL(1), CHAT(2), LSA(0), PING(0), PONG(0), ACK(0),
    SAFE(2), UPDATE(0), ALERT(0);

    /**
     * True only for SOS, MEDICAL, CHAT, SAFE and UPDATE.
     */
    val isUserMessage: Boolean get() = when (this) {
        SOS, MEDICAL, CHAT, SAFE, UPDATE -> true
        else -> false
    }
}
