/*
 * Stores received messages and reads them back, newest first, as a stream. It also lists the rows
 * still to push and records push and rescue status per msgId.
 */
package com.rallelio.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface InboxDao {
    /**
     * IGNORE keeps the existing row when msgId repeats, and Room then returns -1 instead of a row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(e: InboxEntity): Long
    /**
     * The Flow emits again whenever the inbox table changes.
     */
    @Query("SELECT * FROM inbox ORDER BY receivedAt DESC") fun observeAll(): Flow<List<InboxEntity>>
    /**
     * A row drops out of this list once cloudPushed is true or rescueStatus is anything but empty.
     */
    @Query("SELECT * FROM inbox WHERE cloudPushed = 0 AND rescueStatus = ''") suspend fun notPushed(): List<InboxEntity>
    /**
     * Returns null when no row has this msgId.
     */
    @Query("SELECT * FROM inbox WHERE msgId = :id") suspend fun get(id: String): InboxEntity?
    @Query("UPDATE inbox SET webhookStatus = :status, cloudPushed = :pushed WHERE msgId = :id")
    suspend fun setCloudStatus(id: String, status: String, pushed: Boolean)

    /** Updates only the stored rescue status of a received alert; never deletes the row. */
    @Query("UPDATE inbox SET rescueStatus = :status WHERE msgId = :id") suspend fun setRescue(id: String, status: String)
    /** Clears ONLY this table. */
    @Query("DELETE FROM inbox") suspend fun clear()
}
