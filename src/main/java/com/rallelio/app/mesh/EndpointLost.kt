/*
 * Forgets a vanished endpoint and its pending request, and logs the loss only when no live link to
 * it remains.
 */
package com.rallelio.app.mesh

internal suspend fun MeshManager.onEndpointLost(endpointId: String) {
    val lost = discovered.remove(endpointId)
    if (lost != null && !connected.contains(endpointId)) {
        log(LogKind.LINK, "Lost sight of ${lost.name}")
    }
    pendingRequests.remove(endpointId)

    publish()
}
