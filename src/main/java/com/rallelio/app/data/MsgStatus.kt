/*
 * String values for message status; they must match the literals in the MessageDao SQL queries.
 */
package com.rallelio.app.data

// Delivery states stored in MessageEntity.status.
object MsgStatus {
    const val QUEUED = "Queued"
    const val CARRIED = "With carrier"
    const val RELAYING = "Relaying"
    const val DELIVERED = "Delivered"
    const val FAILED = "Failed"
    const val RECEIVED = "Received"
}
