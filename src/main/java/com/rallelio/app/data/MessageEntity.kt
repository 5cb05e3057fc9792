/*
 * One row per message in either direction, keyed by msgId, with the outgoing flag separating sent
 * from received.
 */
package com.rallelio.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only latencyMs, lat and lng are nullable; other optional fields default to 0 or an empty string
 * until the DAO updates fill them.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val msgId: String,
    val type: String,
    val outgoing: Boolean,
    val src: String,
    val srcName: String,
    val dest: String,
    val text: String,
    val status: String,            // see MsgStatus
    val hopCount: Int = 0,
    val path: String = "",         // relay path
    val latencyMs: Long? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val timestamp: Long,
    val urgency: Int = 0,
    val triage: String = "",
    val rescueStatus: String = "",
    val rescueNote: String = "",
    // msgId of the message this one refers to.
    val refId: String = "",
)
