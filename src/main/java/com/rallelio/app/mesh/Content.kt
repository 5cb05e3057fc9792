/*
 * Serializable named text, with optional triage and rescue details that default to null.
 */
package com.rallelio.app.mesh

import kotlinx.serialization.Serializable

@Serializable
data class Content(
    val name: String,
    val text: String,
    val triage: TriageInfo? = null,
    val rescue: RescueInfo? = null,
)
