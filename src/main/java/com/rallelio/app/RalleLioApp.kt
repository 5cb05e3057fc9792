package com.rallelio.app

import android.app.Application
import com.rallelio.app.data.MeshDatabase
import com.rallelio.app.data.SettingsRepository
import com.rallelio.app.data.StatsStore
import com.rallelio.app.mesh.DeviceStatus
import com.rallelio.app.mesh.MeshManager
import com.rallelio.app.mesh.Notifier

/**
 * Application scope: holds the lazily created database, settings, device status,
 * notifier, stats and mesh manager.
 */
class RalleLioApp : Application() {
    val db by lazy { MeshDatabase.create(this) }
    val settings by lazy { SettingsRepository(this) }
    val device by lazy { DeviceStatus(this) }
    val notifier by lazy { Notifier(this) }
    val stats by lazy { StatsStore(this) }
    /**
     * Built on first access, which also creates the database, settings, device, notifier and
     * stats. Kotlin's default lazy is synchronized, so each is created once.
     */
    val mesh by lazy { MeshManager(this, db, settings, device, notifier, stats) }
}
