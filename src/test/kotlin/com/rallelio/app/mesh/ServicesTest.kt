/*
 * Checks the Android layer around the mesh against Robolectric's system services: the
 * required-permission gate, the foreground MeshService advertising over Nearby, a radio restart
 * when Bluetooth comes back, DeviceStatus readings for battery, Bluetooth, location and internet,
 * and the SOS notification at a gateway. Most tests work on the running RalleLioApp with its
 * shared mesh and settings, setting each system state through shadows before reading it.
 */
package com.rallelio.app.mesh

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.Nearby
import com.rallelio.algorithms.ANY_GATEWAY
import com.rallelio.app.RalleLioApp
import com.rallelio.app.ui.MeshViewModel
import com.rallelio.app.ui.Permissions
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app get() = ApplicationProvider.getApplicationContext<RalleLioApp>()

    @Test fun requiredPermissionsGate() {
        // Nothing is granted at first, so the gate is shut; granting every permission of the
        // required groups opens it while the single optional group stays ungranted.
        assertFalse(Permissions.allRequiredGranted(app))
        val required = Permissions.groups().filter { it.required }
        shadowOf(app as Application).grantPermissions(*required.flatMap { it.permissions }.toTypedArray())
        assertTrue(Permissions.allRequiredGranted(app))
        assertFalse(Permissions.groupGranted(app, Permissions.groups().single { !it.required }))
        assertTrue(Permissions.allRequested().contains(Manifest.permission.BLUETOOTH_SCAN))
    }

    @Test fun meshServiceStartsTheMeshRadio() {
        val found = CopyOnWriteArrayList<String>()
        val scanner = Nearby.getConnectionsClient(app)
        // Discovery starts before the service so its advertisement is seen; names go into a
        // CopyOnWriteArrayList because the callback and the polling test may run on different
        // threads.
        scanner.startDiscovery("com.rallelio.app.MESH", object : EndpointDiscoveryCallback() {
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) { found += info.endpointName }
            override fun onEndpointLost(endpointId: String) {}
        }, DiscoveryOptions.Builder().build())
        MeshService.start(app)
        // MeshService.start only issues the start intent; the test takes it from the shadow and
        // builds the service with it, and creation must put the service in the foreground with
        // NOTIFICATION_ID.
        val started = shadowOf(app as Application).nextStartedService
        val service = Robolectric.buildService(MeshService::class.java, started).create().get()
        assertEquals(MeshService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        val s = app.settings.current
        // The advertised endpoint name is nodeId and display name joined by |.
        waitUntil("advertised") { found.contains("${s.nodeId}|${s.displayName}") }
        service.onDestroy()
        // Destroying the service must stop the app's mesh.
        assertFalse(app.mesh.state.value.running)
        scanner.stopDiscovery()
    }

    @Test fun bluetoothBackOnRestartsTheRadio() {
        val adapter = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter)
        adapter.setEnabled(false)
        app.mesh.start()
        val vm = MeshViewModel(app)
        vm.refreshFlags()
        assertFalse(vm.flags.value.bluetoothOn)
        adapter.setEnabled(true)
        vm.refreshFlags()
        // A second Advertising as entry in the log shows the radio was restarted once refreshFlags
        // saw Bluetooth on again.
        waitUntil("restart") { app.mesh.log.value.count { it.text.startsWith("Advertising as") } == 2 }
        app.mesh.stop()
    }

    @Test fun deviceStatusReadsTheSystem() = runBlocking {
        val device = DeviceStatus(app)
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        // The battery capacity property set to 42 is read back as the percentage.
        assertEquals(42, device.batteryPercent())
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        assertFalse(device.isBluetoothOn)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(false)
        assertFalse(device.isLocationOn)
        // With location switched off no location is returned.
        assertNull(device.currentLocation())
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 13.08; longitude = 80.27 })
        // Only with fine location granted, location on, the GPS provider enabled and a last known
        // fix at 13.08, 80.27 does currentLocation return that fix.
        assertEquals(13.08, device.currentLocation()!!.latitude, 1e-9)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The active network first has capabilities without INTERNET, so internet emits false;
        // after the capability is added a fresh read emits true.
        assertFalse(device.internet.first())
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        assertTrue(device.internet.first())
    }

    @Test fun sosAtGatewayNotifiesWithInboxRoute() {
        // POST_NOTIFICATIONS is granted so the notification can be posted.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val g = Phone("Gopi") { it.copy(gatewayMode = true) }
        try {
            g.mesh.start()
            // A gateway sending its own SOS delivers it to itself, which must raise the SOS
            // notification with its name in the title.
            g.mesh.sendMessage(PacketType.SOS, "Help", ANY_GATEWAY, null, null)
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            fun sos() = nm.allNotifications.firstOrNull { it.extras.getString("android.title") == "🆘 SOS from Gopi" }
            waitUntil("notified") { sos() != null }
            // The notification's content intent carries route = inbox, the same extra launch uses
            // to open a tab.
            assertEquals("inbox", shadowOf(sos()!!.contentIntent).savedIntent.getStringExtra("route"))
        } finally { g.stop() }
    }
}
