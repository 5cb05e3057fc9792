/*
 * Defines two rescue status strings and turns any status string into a display label.
 */
package com.rallelio.app.mesh

object RescueStatus {
    const val DISPATCHED = "DISPATCHED"
    const val RESCUED = "RESCUED"

    /**
     * Any other status is lowercased and then its first letter is capitalized, so "PENDING"
     * becomes "Pending".
     */
    fun label(status: String): String = when (status) {
        DISPATCHED -> "Rescue team on the way"
        RESCUED -> "Marked rescued"
        else -> status.lowercase().replaceFirstChar { it.uppercase() }
    }
}
