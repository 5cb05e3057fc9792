/* Stand-in for the ntfy push server (ntfy.sh), which can't be had here: a small working server on this machine. */
package com.rallelio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * ntfy's JSON publish and poll on the JDK's HTTP server. POST / with a JSON body keeps its message under its topic;
 * GET /<topic>/json?poll=1&since=<id or all> answers the topic's later messages, one JSON object a line. A POST to
 * any other path is a webhook call: it is kept in [webhooks].
 */
class NtfyServer(port: Int = 0) {
    data class Message(val id: String, val time: Long, val topic: String, val message: String, val body: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val messages = CopyOnWriteArrayList<Message>()
    val webhooks = CopyOnWriteArrayList<Pair<String, String>>()

    /** The server's address, for Settings.ntfyServer. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Keeps [message] under [topic] as a publish would. */
    @Synchronized
    fun publish(topic: String, message: String, body: String = message): Message =
        Message("m${messages.size + 1}", System.currentTimeMillis() / 1000, topic, message, body).also { messages += it }

    fun topic(topic: String) = messages.filter { it.topic == topic }

    private fun json(m: Message) = buildJsonObject {
        put("id", m.id); put("time", m.time); put("event", "message"); put("topic", m.topic); put("message", m.message)
    }.toString()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val (code, reply) = when {
            ex.requestMethod == "POST" && path == "/" -> {
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val obj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
                val topic = obj?.get("topic")?.jsonPrimitive?.content
                if (obj == null || topic.isNullOrBlank()) 400 to """{"error":"topic missing"}"""
                else 200 to json(publish(topic, obj["message"]?.jsonPrimitive?.content.orEmpty(), body))
            }
            // ntfy itself publishes a POST to /<topic> as a message for that topic. Here it is
            // only recorded and never shows up in a poll.
            ex.requestMethod == "POST" -> {
                webhooks += path to ex.requestBody.readBytes().toString(Charsets.UTF_8)
                200 to "{}"
            }
            // The poll parameter is not read, so every GET answers at once and closes, whereas
            // ntfy without poll=1 keeps streaming. ntfy's /raw and /sse paths give 404 here.
            ex.requestMethod == "GET" && path.endsWith("/json") -> {
                val topic = path.removePrefix("/").removeSuffix("/json")
                val since = ex.requestURI.query.orEmpty().split("&").firstOrNull { it.startsWith("since=") }?.substringAfter("=")
                val all = topic(topic)
                val from = all.indexOfFirst { it.id == since } + 1
                200 to all.drop(from).joinToString("") { json(it) + "\n" }
            }
            else -> 404 to """{"error":"not found"}"""
        }
        val bytes = reply.toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
