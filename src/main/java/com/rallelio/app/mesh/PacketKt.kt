@file:JvmName("PacketKt")

package com.rallelio.app.mesh

import kotlinx.serialization.json.Json

/**
 * Unknown keys are skipped rather than rejected; defaulted fields like ttl are always written.
 */
val MeshJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

fun Packet.toJson(): String = MeshJson.encodeToString(Packet.serializer(), this)
