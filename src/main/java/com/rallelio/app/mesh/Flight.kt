package com.rallelio.app.mesh

/** One transmission from one phone to a neighbour, for the network map. */
data class Flight(val from: String, val to: String, val type: PacketType)
