/*
 * Defines a mesh message as a serializable record and converts it to and from UTF-8 bytes or JSON
 * text through one shared Json setup. It also derives hex message ids by hashing the source,
 * timestamp and payload; decoding yields null on malformed input.
 */
package com.rallelio.app.mesh

import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

val MeshJson = Json {
    // Lets packets carrying extra fields still decode.
    ignoreUnknownKeys = true
    // Writes ttl, hops and other defaulted fields even when they hold their defaults.
    encodeDefaults = true
}

@Serializable
data class Packet(
    val msgId: String,
    val type: PacketType,
    val priority: Int,
    val src: String,
    val dest: String,
    val ttl: Int = 15,
    val hops: List<String> = emptyList(),
    val lat: Double? = null,
    val lng: Double? = null,
    val payload: String,
    val timestamp: Long,
    val urgency: Int = 0
) {
    fun toBytes(): ByteArray = MeshJson.encodeToString(this).toByteArray(Charsets.UTF_8)

    companion object {
        // runCatching turns any decode or charset failure into null.
        fun fromBytes(bytes: ByteArray): Packet? = runCatching {
            MeshJson.decodeFromString<Packet>(bytes.toString(Charsets.UTF_8))
        }.getOrNull()

        fun fromJson(json: String): Packet? = runCatching {
            MeshJson.decodeFromString<Packet>(json)
        }.getOrNull()

        /** SHA-256 hex of the given text. */
        fun sha256(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
            return digest.joinToString("") { "%02x".format(it) }
        }

        /** msgId = SHA-256(source + timestamp + payload) */
        fun idFor(src: String, timestamp: Long, payload: String): String =
            sha256(src + timestamp + payload)
    }
}

fun Packet.toJson(): String = MeshJson.encodeToString(Packet.serializer(), this)
