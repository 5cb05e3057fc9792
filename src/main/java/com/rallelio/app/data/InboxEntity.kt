/*
 * Defines one stored received message, keyed by msgId, with its sender, text, optional position,
 * timing, hop path and status fields.
 */
package com.rallelio.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows start unpushed, with zero urgency and empty triage and rescue status, which places them
 * in notPushed results.
 */
@Entity(tableName = "inbox")
data class InboxEntity(
    @PrimaryKey val msgId: String,
    val type: String,
    val src: String,
    val srcName: String,
    val text: String,
    val lat: Double?,
    val lng: Double?,
    val sentAt: Long,
    val receivedAt: Long,
    val hopCount: Int,
    val path: String,            // "A → me"
    val webhookStatus: String = "",
    val cloudPushed: Boolean = false,
    val urgency: Int = 0,
    val triage: String = "",
    val rescueStatus: String = ""       // "" until a status is set
)
