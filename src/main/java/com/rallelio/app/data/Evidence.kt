/*
 * Turns the stored outgoing messages, the gateway inbox and running field counters into an
 * EvidenceSummary, then renders that summary and both ledgers as Markdown. summarize keeps only
 * outgoing emergency-type messages and derives the delivery counts, latency and hop figures from
 * them. report prints the summary table, then walks the raw lists again to add one row per sent
 * and received message. secs formats durations for both tables, and peopleOf estimates head counts
 * from free-text triage.
 */
package com.rallelio.app.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Field-trial evidence: turns the local ledgers (messages + inbox) into numbers and a
// Markdown report.
object Evidence {
    /**
     * Shared by summarize and report to choose which outgoing messages count; any other type is
     * ignored in both.
     */
    private val emergencyTypes = setOf("SOS", "MEDICAL", "SAFE")

    fun summarize(
        messages: List<MessageEntity>,
        inbox: List<InboxEntity>,
        stats: FieldStats,
    ): EvidenceSummary {
        val sent = messages.filter { it.outgoing && it.type in emergencyTypes }
        // A delivery counts only with at least one hop, so a Delivered message with zero hops is
        // left out here and from sosSent.
        val reached = sent.filter { it.status == "Delivered" && it.hopCount > 0 }
        // Null latencies are dropped and the rest sorted ascending, so the first entry is the
        // fastest and the middle one the median.
        val latencies = reached.mapNotNull { it.latencyMs }.sorted()
        // SAFE reports are excluded, so only real emergencies add to the people count.
        val realEmergencies = inbox.filter { it.type != "SAFE" }
        // For an even count the median averages the two middle values with integer division, e.g.
        // [2000, 4000, 6000, 9000] gives (4000 + 6000) / 2 = 5000. For an odd count of 3 it takes
        // index 1. An empty list yields null.
        return EvidenceSummary(
            // Messages marked delivered without any hop never went through the mesh.
            sosSent = sent.count { !(it.status == "Delivered" && it.hopCount == 0) },
            sosDelivered = reached.size,
            medianDeliveryMs = latencies.getOrNull(latencies.size / 2).let { m ->
                if (latencies.size % 2 == 0 && latencies.size > 1)
                    (latencies[latencies.size / 2 - 1] + (m ?: 0)) / 2 else m
            },
            fastestDeliveryMs = latencies.firstOrNull(),
            avgHops = if (reached.isEmpty()) 0.0 else reached.map { it.hopCount }.average(),
            maxHops = (reached.map { it.hopCount } + inbox.map { it.hopCount }).maxOrNull() ?: 0,
            rescueUpdatesReceived = sent.count { it.rescueStatus.isNotBlank() },
            receivedAsGateway = inbox.count { it.hopCount > 0 },
            uploadedAsGateway = inbox.count { it.cloudPushed && it.hopCount > 0 },
            peopleInReceivedSos = realEmergencies.sumOf { peopleOf(it.triage) },
            relayed = stats.relayed,
            peersMet = stats.peersMet,
            alertsReceived = stats.alertsReceived,
            carrierHandoffs = stats.carrierHandoffs,
            since = stats.since,
        )
    }

    /**
     * Reads the first "<digits> person" or "<digits> people" in the triage text, so "3 people
     * trapped" gives 3. The match is case-sensitive, and it falls back to 1 when nothing matches
     * or the digits overflow Int.
     */
    fun peopleOf(triage: String): Int =
        Regex("""(\d+)\s+(person|people)""").find(triage)?.groupValues?.get(1)?.toIntOrNull() ?: 1

    fun report(deviceName: String, e: EvidenceSummary,
               messages: List<MessageEntity>, inbox: List<InboxEntity>): String = buildString {
        // Locale.US keeps month abbreviations in English whatever the device language is.
        val f = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US)
        appendLine("# RalleLio field-trial report")
        appendLine()
        // The period runs from stats.since to the moment the report is built.
        appendLine("Device: $deviceName · Period: ${f.format(Date(e.since))} – ${f.format(Date())}")
        appendLine()
        appendLine("| Metric | Value |")
        appendLine("|---|---|")
        appendLine("| SOS sent through the mesh | ${e.sosSent} |")
        appendLine("| Confirmed delivered to a gateway | ${e.sosDelivered} (${"%.0f".format(e.deliveryRate)}%) |")
        appendLine("| Median time SOS → control room → back | ${e.medianDeliveryMs?.let { secs(it) } ?: "–"} |")
        appendLine("| Fastest delivery | ${e.fastestDeliveryMs?.let { secs(it) } ?: "–"} |")
        appendLine("| Average / maximum hops | ${"%.1f".format(e.avgHops)} / ${e.maxHops} |")
        appendLine("| Rescue updates received back | ${e.rescueUpdatesReceived} |")
        appendLine("| SOS received as gateway | ${e.receivedAsGateway} (${e.uploadedAsGateway} uploaded) |")
        appendLine("| People in received SOS | ${e.peopleInReceivedSos} |")
        appendLine("| Messages relayed for others | ${e.relayed} |")
        appendLine("| Distinct phones met | ${e.peersMet} |")
        appendLine("| Control-room alerts received | ${e.alertsReceived} |")
        appendLine("| Rescue-carrier handoffs | ${e.carrierHandoffs} |")
        appendLine()
        appendLine("## Sent")
        appendLine()
        appendLine("| Time | Type | Status | Hops | Round trip | Path |")
        appendLine("|---|---|---|---|---|---|")
        // This list still includes Delivered zero-hop messages, unlike the sosSent count. Pipes in
        // the path become slashes so the table columns stay aligned.
        messages.filter { it.outgoing && it.type in emergencyTypes }.forEach {
            appendLine("| ${f.format(Date(it.timestamp))} | ${it.type} | ${it.status} | ${it.hopCount} | ${it.latencyMs?.let { ms -> secs(ms) } ?: "–"} | ${it.path.replace("|", "/")} |")
        }
        // The gateway section is omitted entirely when nothing was received.
        if (inbox.isNotEmpty()) {
            appendLine()
            appendLine("## Received as gateway")
            appendLine()
            appendLine("| Received | Type | From | Urgency | Hops | Path |")
            appendLine("|---|---|---|---|---|---|")
            inbox.forEach {
                appendLine("| ${f.format(Date(it.receivedAt))} | ${it.type} | ${it.srcName.replace("|", "/")} | ${it.urgency} | ${it.hopCount} | ${it.path.replace("|", "/")} |")
            }
        }
    }.toString()

    /**
     * Under 10 s it shows one decimal, e.g. 2345 gives "2.3 s". From 10 s up, integer division
     * truncates, so 12999 gives "12 s".
     */
    fun secs(ms: Long): String = if (ms < 10_000) "%.1f s".format(ms / 1000.0) else "${ms / 1000} s"
}
