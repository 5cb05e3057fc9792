/*
 * Forwards a message received over the mesh to the internet on an IO thread, posting JSON to an
 * ntfy server and, separately, to a webhook URL. push builds a readable ntfy notification and also
 * sends a raw copy to a companion data topic. The flat webhook payload is reused for both the data
 * topic and the webhook. Every HTTP call goes through postJson, which turns responses and
 * exceptions into a flag and a short reason. push then merges these into one Result.
 */
package com.rallelio.app.mesh

import com.rallelio.algorithms.Triage
import com.rallelio.app.data.InboxEntity
import com.rallelio.app.data.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Optional cloud forwarding: if this phone has internet, forward SOS/alerts that
 * hopped in over the offline mesh to the configured endpoints.
 *
 * Two sinks:
 *  1. ntfy topic (Settings.ntfyServer)  — push notification to subscribers of the configured topic.
 *  2. Generic webhook — POST JSON to the configured URL.
 *
 * Everything here is best-effort; failures are reported in the returned status.
 */
object CloudRelay {
    /**
     * ok is the overall flag; status is display text such as "Live alert sent ✓ · Webhook failed
     * (HTTP 500)".
     */
    data class Result(val ok: Boolean, val status: String)

    /**
     * Runs on Dispatchers.IO because postJson blocks on the network; the result is ok when at
     * least one tried sink answered 2xx.
     */
    suspend fun push(e: InboxEntity, s: Settings, gatewayName: String): Result = withContext(Dispatchers.IO) {
        val parts = mutableListOf<String>()
        /**
         * anyTried separates nothing configured from everything failed.
         */
        var anyTried = false
        var anyOk = false

        /**
         * ntfy needs both the enable flag and a non-blank topic, while the webhook depends only on
         * its URL.
         */
        if (s.cloudEnabled && s.cloudTopic.isNotBlank()) {
            anyTried = true
            val ntfy = postJson(s.ntfyServer, ntfyBody(e, s.cloudTopic, gatewayName))
            if (ntfy.first) anyOk = true
            parts += if (ntfy.first) "Live alert sent ✓" else "Alert push failed (${ntfy.second})"
            // Posts the webhook JSON, as a string message, to the topic's -data companion; its
            // outcome changes neither anyOk nor the status text.
            postJson(s.ntfyServer, buildJsonObject {
                put("topic", dataTopic(s.cloudTopic))
                put("message", webhookBody(e, gatewayName).toString())
            })
        }

        if (s.webhookUrl.isNotBlank()) {
            anyTried = true
            val resp = postJson(s.webhookUrl, webhookBody(e, gatewayName))
            if (resp.first) anyOk = true
            parts += if (resp.first) "Webhook ✓" else "Webhook failed (${resp.second})"
        }

        /**
         * With no sink configured the call still reports success.
         */
        if (!anyTried) Result(true, "Cloud forwarding off")
        else Result(anyOk, parts.joinToString(" · "))
    }

    /** Sends a test push to the configured ntfy topic. */
    suspend fun test(s: Settings, gatewayName: String): Result = withContext(Dispatchers.IO) {
        val resp = postJson(s.ntfyServer, buildJsonObject {
            put("topic", s.cloudTopic)
            put("title", "RalleLio gateway online")
            put("message", "$gatewayName is connected to the internet and will forward SOS alerts from the offline mesh to this channel.")
            put("priority", 3)
            put("tags", JsonArray(listOf(JsonPrimitive("satellite_antenna"), JsonPrimitive("white_check_mark"))))
        })
        Result(resp.first, if (resp.first) "Test alert delivered to ${s.cloudUrl.substringAfter("://")}" else "Failed: ${resp.second}")
    }

    private fun ntfyBody(e: InboxEntity, topic: String, gatewayName: String): JsonObject {
        // Receipt time in the device's default time zone, to the second.
        val t = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(e.receivedAt))
        // Five decimals per coordinate; if either is null the text says location unavailable.
        val loc = if (e.lat != null && e.lng != null)
            "\n📍 %.5f, %.5f".format(e.lat, e.lng) else "\n📍 location unavailable"
        // Urgency 0 counts as unscored and leaves out the band prefix.
        val urgTag = if (e.urgency > 0) "${Triage.band(e.urgency)} ${e.urgency} · " else ""
        val triageLine = if (e.triage.isNotBlank()) "\n👥 ${e.triage}" else ""
        return buildJsonObject {
            put("topic", topic)
            // SAFE gets its own wording; SOS gets 🆘 and any other type 🚑.
            put("title", if (e.type == "SAFE") "✅ ${e.srcName} is safe" else "${if (e.type == "SOS") "🆘" else "🚑"} ${urgTag}${e.type} from ${e.srcName}")
            put("message", "${e.text}$triageLine$loc\n🔗 Relayed offline over ${e.hopCount} hop(s): ${e.path}\n🛰 Uploaded by gateway $gatewayName at $t")
            // Highest for urgent triage or unscored SOS; lowest for all-clear.
            put("priority", when {
                e.type == "SAFE" -> 2
                // && binds tighter than ||: an SOS with urgency 30 gets 4, an SOS with urgency 0
                // gets 5, and any non-SAFE type with urgency 60 gets 5.
                e.urgency >= 50 || e.type == "SOS" && e.urgency == 0 -> 5
                else -> 4
            })
            // The second tag is the lowercased type, e.g. sos.
            val tags = mutableListOf<JsonPrimitive>(JsonPrimitive("rotating_light"), JsonPrimitive(e.type.lowercase()))
            put("tags", JsonArray(tags))
            // The click target and map button are added only when both coordinates exist.
            if (e.lat != null && e.lng != null) {
                val url = "https://www.google.com/maps/search/?api=1&query=${e.lat},${e.lng}"
                put("click", url)
                put("actions", JsonArray(listOf(buildJsonObject {
                    put("action", "view"); put("label", "Open map"); put("url", url)
                })))
            }
        }
    }

    private fun webhookBody(e: InboxEntity, gatewayName: String) = buildJsonObject {
        put("msgId", e.msgId); put("type", e.type); put("from", e.srcName); put("nodeId", e.src)
        // Null lat or lng serializes as JSON null.
        put("message", e.text); put("lat", e.lat); put("lng", e.lng)
        put("sentAt", e.sentAt); put("receivedAt", e.receivedAt)
        put("hops", e.hopCount); put("path", e.path); put("gateway", gatewayName)
        put("urgency", e.urgency); put("triage", e.triage)
    }

    /** Companion ntfy topic that receives the raw JSON payload. */
    fun dataTopic(topic: String) = "$topic-data"

    /**
     * Yields (true, "HTTP code") for 2xx, (false, "HTTP code") otherwise, and (false, exception
     * message or class name) when anything throws.
     */
    private fun postJson(url: String, body: JsonObject): Pair<Boolean, String> = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            // Eight-second connect and read limits keep a stalled network from holding the thread
            // indefinitely.
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the request; the response body is never read.
            val code = conn.responseCode
            (code in 200..299) to "HTTP $code"
        } finally {
            // Runs even when writing or reading throws, before the outer catch builds the failure
            // pair.
            conn.disconnect()
        }
    } catch (ex: Exception) {
        false to (ex.message ?: ex.javaClass.simpleName)
    }
}
