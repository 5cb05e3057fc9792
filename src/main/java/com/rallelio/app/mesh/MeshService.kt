package com.rallelio.app.mesh

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.rallelio.app.R
import com.rallelio.app.RalleLioApp

/** Foreground service that keeps the mesh radio running while the app is in the background. */
class MeshService : Service() {
    private val app get() = application as RalleLioApp

    override fun onCreate() {
        super.onCreate()
        app.notifier // creates the notification channels
        val notification = NotificationCompat.Builder(this, Notifier.CH_RELAY)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("RalleLio mesh is on")
            .setContentText("Relaying SOS for phones nearby")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        app.mesh.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        app.mesh.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, MeshService::class.java))
        }
    }
}
