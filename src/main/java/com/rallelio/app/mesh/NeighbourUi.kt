/*
 * Holds one neighbour's id, name and round-trip time, which may be null.
 */
package com.rallelio.app.mesh

data class NeighbourUi(val nodeId: String, val name: String, val rttMs: Double?)
