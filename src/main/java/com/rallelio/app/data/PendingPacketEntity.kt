package com.rallelio.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The outbox queue, persisted so a packet survives an app restart.
 */
@Entity(tableName = "pending_packets")
data class PendingPacketEntity(
    @PrimaryKey val msgId: String,
    val packetJson: String,
    val priority: Int,
    val cameFrom: String?,
    val enqueuedAt: Long,
)
