package com.rallelio.app.mesh

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Control-room channel. Commands go out on `<topic>-cmd`, which every node polls.
 *
 * A node trusts a command only if its HMAC-SHA256 over the canonical command string
 * verifies against a shared control passphrase AND its timestamp is within [MAX_AGE_MS].
 * Unsigned, forged or stale commands are ignored.
 *
 * Transport is ntfy: JSON poll in, JSON publish out.
 */
object ControlRoom {

    /** Topic a node polls for signed commands. */
    fun cmdTopic(topic: String): String = "$topic-cmd"

    /** Pipe-joined command fields covered by the signature. */
    fun canonical(c: Command): String = listOf(
        c.cmd, c.msgId, c.note, c.title, c.text, c.level, c.ts.toString(),
    ).joinToString("|")

    fun sign(passphrase: String, c: Command): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(passphrase.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return mac.doFinal(canonical(c).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /** True if the command is signed with [passphrase] and within the freshness window. */
    fun verify(passphrase: String, c: Command, now: Long = System.currentTimeMillis()): Boolean {
        // abs() rejects timestamps too far in the future as well as too old, so both sides of the
        // window count against the clock skew.
        if (c.sig.isBlank() || kotlin.math.abs(now - c.ts) > MAX_AGE_MS) return false
        val expected = sign(passphrase, c)
        // sign() always yields 64 lowercase hex chars, so a length mismatch can be rejected at
        // once.
        if (expected.length != c.sig.length) return false
        var diff = 0
        // OR-ing the XOR of each char pair visits every position with no early exit. Any mismatch
        // leaves diff nonzero, and hex case matters, so an uppercase signature fails.
        for (i in expected.indices) diff = diff or (expected[i].code xor c.sig[i].code)
        return diff == 0 // constant-time compare
    }

    data class Polled(val id: String, val command: Command?)

    /** Poll the ntfy [server] for commands since [since] (an ntfy id). Empty on any error. */
    suspend fun poll(server: String, topic: String, since: String): List<Polled> = withContext(Dispatchers.IO) {
        runCatching {
            val url = URL("$server${cmdTopic(topic)}/json?poll=1&since=${URLEncoder.encode(since, "UTF-8")}")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000; readTimeout = 8_000
            }
            // HTTP error statuses throw here, so the caller gets an empty list.
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            parse(body)
        }.getOrElse { emptyList() }
    }

    fun parse(body: String): List<Polled> = body.lineSequence()
        .filter { it.isNotBlank() }
        .mapNotNull { line ->
            val obj = runCatching { MeshJson.parseToJsonElement(line).jsonObject }.getOrNull()
                ?: return@mapNotNull null
            // ntfy also streams open and keepalive events; only message events carry commands.
            if (obj["event"]?.jsonPrimitive?.content != "message") return@mapNotNull null
            val id = obj["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
            val message = obj["message"]?.jsonPrimitive?.content.orEmpty()
            // The id is kept even when the message does not decode into a Command, which yields a
            // null command.
            Polled(id, runCatching { MeshJson.decodeFromString(Command.serializer(), message) }.getOrNull())
        }.toList()

    /** Publish [event] to the topic's data stream; yields the HTTP response code. */
    suspend fun postEvent(server: String, topic: String, event: JsonObject): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val body = buildJsonObject {
                put("topic", CloudRelay.dataTopic(topic))
                // The event goes in as a JSON string inside the outer JSON body.
                put("message", event.toString())
            }
            val conn = (URL(server).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8_000; readTimeout = 8_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // Non-2xx codes still come back as a successful Result.
                conn.responseCode
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms.
     */
    private const val MAX_AGE_MS = 6 * 60 * 60 * 1000L // 6 h
}
