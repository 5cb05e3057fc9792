/*
 * Describes one simulated node by id, x and y position, battery level and gateway flag.
 */
package com.rallelio.app.sim

data class SimNode(val id: String, val x: Double, val y: Double, val battery: Double, val gateway: Boolean)
