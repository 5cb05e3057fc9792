/*
 * Holds one snapshot of SOS sending, delivery timing, hop, gateway and field counts, and derives
 * deliveryRate from the sent and delivered counts.
 */
package com.rallelio.app.data

/**
 * Example: 4 sent and 3 delivered gives a deliveryRate of 75.0. The median and fastest delivery
 * times are nullable, so readers must handle their absence.
 */
data class EvidenceSummary(
    val sosSent: Int,
    val sosDelivered: Int,
    val medianDeliveryMs: Long?,
    val fastestDeliveryMs: Long?,
    val avgHops: Double,
    val maxHops: Int,
    val rescueUpdatesReceived: Int,
    val receivedAsGateway: Int,
    val uploadedAsGateway: Int,
    val peopleInReceivedSos: Int,
    val relayed: Int,
    val peersMet: Int,
    val alertsReceived: Int,
    val carrierHandoffs: Int,
    val since: Long
) {
    /** Percentage of sent SOS that were delivered; 0 when nothing was sent. */
    val deliveryRate: Double
        get() = if (sosSent == 0) 0.0 else sosDelivered * 100.0 / sosSent
}
