/*
 * Serializable ping payload that carries only the send timestamp as a Long.
 */
package com.rallelio.app.mesh

import kotlinx.serialization.Serializable

@Serializable data class PingBody(val sentAt: Long)
