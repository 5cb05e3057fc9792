/*
 * Serializable record holding ackFor, a route, gatewayName and receivedAt.
 */
package com.rallelio.app.mesh

import kotlinx.serialization.Serializable

@Serializable
data class AckBody(
    val ackFor: String,
    val route: List<String>,
    val gatewayName: String,
    val receivedAt: Long,
)
