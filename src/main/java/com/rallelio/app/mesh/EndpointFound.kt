/*
 * Handles a discovery event by reading node id and display name from the advertised name,
 * recording both, offering the entry to maybeConnect, then publishing.
 */
package com.rallelio.app.mesh

import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo

internal suspend fun MeshManager.onEndpointFound(info: DiscoveredEndpointInfo, endpointId: String) {
    lastRadioActivity = System.currentTimeMillis()
    // Names have the form id|display, and limit 2 keeps any later bars inside the display part.
    val parts = info.endpointName.split("|", limit = 2)
    val remoteNodeId = parts[0]

    // Ignore our own advertisement
    if (remoteNodeId != myId) {
        // When there is no display part, the first six characters of the id are shown.
        val remoteName = if (parts.size > 1) parts[1] else remoteNodeId.take(6)
        names[remoteNodeId] = remoteName

        discovered[endpointId] =
            MeshManager.Discovered(
                endpointId,
                remoteNodeId,
                remoteName,
                System.currentTimeMillis(),
            )
        log(
            LogKind.LINK,
            "Found $remoteName nearby" +
                    if (settings.blocked.contains(remoteNodeId)) " (link blocked)" else "",
        )
        maybeConnect(discovered.getValue(endpointId))
        publish()
    }
}
