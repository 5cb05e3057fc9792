/*
 * Clears the endpoint's pending request after a failed connect, then logs the failure unless it
 * reports an existing link.
 */
package com.rallelio.app.mesh

import com.google.android.gms.nearby.connection.ConnectionsStatusCodes

internal suspend fun MeshManager.onMaybeConnectFailure(discovered: MeshManager.Discovered, exception: Exception) {
    pendingRequests.remove(discovered.endpointId)
    // The already-connected case is recognised only when its status code appears in the message
    // text.
    val m = exception.message ?: ""
    // Failures reporting an existing link are not logged
    if (!m.contains(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT.toString())) {
        log(
            LogKind.LINK,
            "Connect to ${discovered.name} failed (${friendly(exception)}), retrying",
        )
    }
}
