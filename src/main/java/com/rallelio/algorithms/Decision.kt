package com.rallelio.algorithms

/**
 * What a device decides to do with an incoming packet.
 * Shared by all routing algorithms.
 */
sealed class Decision {
    /** Addressed to us. */
    object Deliver : Decision()

    /** Drop the packet, with a reason. */
    data class Drop(val reason: String) : Decision()

    /** Forward to one or more neighbours (multiple = flooding replication). */
    data class Forward(
        val to: List<String>,
        val newTtl: Int,
        /** The hop list to carry next. */
        val newHops: List<String>,
    ) : Decision()

    /**
     * Keep the packet instead of dropping it, with the TTL and hop list to carry
     * when it is sent on later.
     */
    data class Store(
        val newTtl: Int,
        val newHops: List<String>,
    ) : Decision()
}
