package com.rallelio.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** A group of runtime permissions that the permission screen explains together. */
data class PermissionInfo(val title: String, val why: String, val required: Boolean, val permissions: List<String>)

object Permissions {
    fun groups(): List<PermissionInfo> = listOf(
        PermissionInfo(
            "Nearby devices",
            "Finds phones around you and links to them over Bluetooth and Wi-Fi, with no towers.",
            true,
            buildList {
                if (Build.VERSION.SDK_INT >= 31) addAll(listOf(Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT))
                if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.NEARBY_WIFI_DEVICES)
            },
        ),
        PermissionInfo(
            "Location",
            "Puts your position in every SOS so rescuers can find you; older Android needs it to scan.",
            true,
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        ),
        PermissionInfo(
            "Notifications",
            "Alerts you when an SOS, a reply from the control room or a message arrives.",
            false,
            if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList(),
        ),
    )

    fun groupGranted(context: Context, group: PermissionInfo): Boolean = group.permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun allRequiredGranted(context: Context): Boolean = groups().filter { it.required }.all { groupGranted(context, it) }

    fun allRequested(): Array<String> = groups().flatMap { it.permissions }.toTypedArray()
}
