package com.rallelio.app.ui

/** The device switches the mesh depends on, polled by [MeshViewModel]. */
data class DeviceFlags(
    val bluetoothOn: Boolean = true,
    val locationOn: Boolean = true,
    val locationPermission: Boolean = true,
)
