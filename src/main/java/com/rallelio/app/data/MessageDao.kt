/*
 * Reads and updates the messages table: the UI observes Flows, and the status, delivery and rescue
 * updates change single fields of a row by msgId.
 */
package com.rallelio.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Oldest message comes first, and the Flow re-emits whenever the messages table changes.
     */
    @Query("SELECT * FROM messages ORDER BY timestamp ASC")
    fun observeAll(): Flow<List<MessageEntity>>

    /**
     * REPLACE overwrites the whole row for an existing msgId, so any status, hop or rescue fields
     * not carried in the new object are lost.
     */
    @Insert(entity = MessageEntity::class, onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(m: MessageEntity)

    @Query("UPDATE messages SET status = :status WHERE msgId = :id")
    suspend fun setStatus(id: String, status: String)

    @Query(
        "UPDATE messages SET status = 'Delivered', hopCount = :hops, path = :path, latencyMs = :latency " +
            "WHERE msgId = :id",
    )
    /**
     * The 'Delivered' literal matches MsgStatus.DELIVERED; hopCount, path and latencyMs are set
     * only here.
     */
    suspend fun markDelivered(id: String, hops: Int, path: String, latency: Long)

    @Query("UPDATE messages SET rescueStatus = :status, rescueNote = :note WHERE msgId = :id")
    suspend fun setRescue(id: String, status: String, note: String)

    @Query("DELETE FROM messages")
    suspend fun clear()

    /**
     * Returns null when no row has that msgId.
     */
    @Query("SELECT * FROM messages WHERE msgId = :id")
    suspend fun get(id: String): MessageEntity?

    @Query(
        "SELECT * FROM messages WHERE type = 'sos' AND outgoing = 0 AND src != 'OPERATOR' " +
            "ORDER BY timestamp DESC LIMIT 1",
    )
    /**
     * Emits the newest incoming SOS not sent by OPERATOR, or null when there is none.
     */
    fun observeLatestAlert(): Flow<MessageEntity?>

    // Marks outgoing messages older than [before] that never got delivered as Failed.
    @Query(
        "UPDATE messages SET status = 'Failed' " +
            "WHERE outgoing = 1 AND status IN ('Queued','Relaying','With carrier') " +
            "AND timestamp < :before",
    )
    /**
     * Delivered, Received and Failed rows are left alone; for example, before = now − 600000 fails
     * pending outgoing messages sent more than ten minutes ago.
     */
    suspend fun failStale(before: Long)
}
