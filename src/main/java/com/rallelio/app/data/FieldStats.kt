/*
 * Holds field activity counters since a start time, each defaulting to zero.
 */
package com.rallelio.app.data

data class FieldStats(
    val since: Long = 0L,
    val relayed: Int = 0,
    val peersMet: Int = 0,
    val alertsReceived: Int = 0,
    val carrierHandoffs: Int = 0
)
