/*
 * Serializable command message in which only cmd is required; the other fields default to empty
 * strings, zero, or WARNING for level.
 */
package com.rallelio.app.mesh

import kotlinx.serialization.Serializable

@Serializable
data class Command(
    val cmd: String,
    val msgId: String = "",
    val note: String = "",
    val title: String = "",
    val text: String = "",
    val level: String = "WARNING",
    val ts: Long = 0L,
    val sig: String = "",
)
