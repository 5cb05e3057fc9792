/*
 * Immutable peer snapshot for display: id, name, connected and blocked flags, and an optional
 * round-trip time in milliseconds.
 */
package com.rallelio.app.mesh

data class PeerUi(
    val nodeId: String,
    val name: String,
    val connected: Boolean,
    val blocked: Boolean,
    val rttMs: Double?,
)
