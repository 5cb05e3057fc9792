package com.rallelio.app.mesh

import kotlinx.serialization.Serializable

/**
 * The serializable payload of an alert.
 */
@Serializable
data class AlertBody(
    val title: String,
    val text: String,
    val level: String = "WARNING",
    val issuedBy: String = "District Control Room",
    val issuedAt: Long = System.currentTimeMillis(),
)
