/*
 * Room database that stores messages, inbox entries and pending outbound packets in one local
 * file, with one DAO per table.
 */
package com.rallelio.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [MessageEntity::class, InboxEntity::class, PendingPacketEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class MeshDatabase : RoomDatabase() {
    abstract fun messages(): MessageDao
    abstract fun inbox(): InboxDao
    abstract fun pending(): PendingDao

    companion object {
        /**
         * Each call builds a separate database instance, so callers should create it once and
         * share it.
         */
        fun create(context: Context): MeshDatabase =
            Room.databaseBuilder(context, MeshDatabase::class.java, "rallelio.db")
                .fallbackToDestructiveMigration()   // schema changes reset the local store
                .build()
    }
}
