/*
 * Persists the outbox queue: packets are upserted by msgId, read back in send order and removed
 * once handled or too old.
 */
package com.rallelio.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingDao {
    /**
     * Re-enqueuing the same msgId replaces the row, including its enqueuedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(p: PendingPacketEntity)

    /**
     * Lower priority numbers come first; ties are broken by earliest enqueuedAt.
     */
    @Query("SELECT * FROM pending_packets ORDER BY priority ASC, enqueuedAt ASC")
    suspend fun all(): List<PendingPacketEntity>

    @Query("DELETE FROM pending_packets WHERE msgId = :id")
    suspend fun delete(id: String)

    /**
     * Age is measured from enqueuedAt, so a replaced packet's age starts again from its new value.
     */
    @Query("DELETE FROM pending_packets WHERE enqueuedAt < :before")
    suspend fun deleteOlderThan(before: Long)

    @Query("DELETE FROM pending_packets")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM pending_packets")
    fun observeCount(): Flow<Int>
}
