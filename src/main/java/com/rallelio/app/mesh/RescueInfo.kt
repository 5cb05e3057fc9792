package com.rallelio.app.mesh

import kotlinx.serialization.Serializable

/**
 * Binds a rescue-status change to the specific message it answers.
 */
@Serializable data class RescueInfo(val forMsgId: String, val status: String)
