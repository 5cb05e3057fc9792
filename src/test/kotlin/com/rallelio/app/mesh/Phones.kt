/*
 * Builds an in-process mesh of phones for tests. Each Phone wraps the one Robolectric application
 * in a per-name context, so preferences and databases do not collide, and wires its own
 * SettingsRepository, MeshDatabase, StatsStore and MeshManager to that context. Tests start each
 * phone's mesh, poll its state with waitUntil, and call stop to end the mesh and close the
 * database.
 */
package com.rallelio.app.mesh

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.rallelio.app.data.MeshDatabase
import com.rallelio.app.data.Settings
import com.rallelio.app.data.SettingsRepository
import com.rallelio.app.data.StatsStore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/** One phone of a test mesh: its own preferences, database, stats and MeshManager on the Nearby stand-in. */
class Phone(name: String, setup: (Settings) -> Settings = { it }) {
    // Prefixing preference and database names with the phone's name keeps each phone's files
    // apart; returning this from getApplicationContext keeps code that asks for the application
    // context on the prefixed one instead of the shared application.
    val context: Context = object : ContextWrapper(ApplicationProvider.getApplicationContext<Application>()) {
        override fun getSharedPreferences(n: String, mode: Int): SharedPreferences = super.getSharedPreferences("$name-$n", mode)
        override fun getDatabasePath(n: String): File = super.getDatabasePath("$name-$n")
        override fun getApplicationContext(): Context = this
    }
    val settings = SettingsRepository(context).apply {
        // Before setup runs: autoGateway off so the gateway role comes only from the test,
        // lsaIntervalSec 1 for quick route updates, onboarded, and LOCAL_SERVER for uploads; setup
        // is applied last and may override any of them.
        update { setup(it.copy(displayName = name, autoGateway = false, lsaIntervalSec = 1, onboarded = true, ntfyServer = LOCAL_SERVER)) }
    }
    val db = MeshDatabase.create(context)
    val stats = StatsStore(context)
    val mesh = MeshManager(context, db, settings, DeviceStatus(context), Notifier(context), stats)
    val id get() = mesh.myId

    // block adds to the existing blocked set rather than replacing it.
    fun block(vararg others: Phone) = settings.update { s -> s.copy(blocked = s.blocked + others.map { it.id }) }
    // messages and inbox each take one snapshot of the table's current rows, blocking until the
    // first emission.
    fun messages() = runBlocking { db.messages().observeAll().first() }
    fun inbox() = runBlocking { db.inbox().observeAll().first() }
    fun linkedTo(other: Phone) = mesh.state.value.neighbours.any { it.nodeId == other.id }
    fun stop() { mesh.stop(); db.close() }
}

/** An address on this machine where no server listens: uploads fail at once instead of leaving it. */
const val LOCAL_SERVER = "http://127.0.0.1:9/"

/**
 * waitUntil polls cond every 50 ms and fails with the given label once timeoutMs has passed; it
 * blocks the calling thread, so the mesh must make progress on its own threads meanwhile.
 */
fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(50)
    }
}
