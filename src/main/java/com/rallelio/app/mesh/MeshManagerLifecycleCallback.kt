/*
 * Reacts to Nearby connection lifecycle events by launching each step on the manager's scope and
 * updating its shared maps. Incoming requests from blocked or already-linked nodes are refused.
 * Other requests are recorded as neighbours and accepted. A successful result marks the endpoint
 * connected and starts the exchange with the peer. Failures and disconnects undo the bookkeeping.
 */
package com.rallelio.app.mesh

import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import kotlinx.coroutines.launch

internal class MeshManagerLifecycleCallback(private val meshManager: MeshManager) :
    ConnectionLifecycleCallback() {
    override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
        // The work is launched on the manager's scope rather than running inside the callback.
        meshManager.scope.launch {
            val parts = info.endpointName.split("|", limit = 2)
            val remoteNodeId = parts[0]
            val remoteName = if (parts.size > 1) parts[1] else remoteNodeId.take(6)
            meshManager.names[remoteNodeId] = remoteName
            if (meshManager.settings.blocked.contains(remoteNodeId) || meshManager.isConnectedTo(remoteNodeId)) {
                // Refuse blocked nodes and duplicate links
                runCatching { meshManager.client.rejectConnection(endpointId) }
                return@launch
            }
            // The neighbour is recorded before accepting, so onConnectionResult can find its node
            // id and name. A failed accept removes it again.
            meshManager.endpoints[endpointId] =
                MeshManager.Neighbour(endpointId, remoteNodeId, remoteName)
            meshManager.client.acceptConnection(endpointId, meshManager.payloadCallback).addOnFailureListener {
                meshManager.scope.launch { meshManager.endpoints.remove(endpointId) }
            }
        }
    }

    override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
        meshManager.scope.launch {
            meshManager.pendingRequests.remove(endpointId)
            if (result.status.statusCode == ConnectionsStatusCodes.STATUS_OK) {
                meshManager.connected.add(endpointId)
                meshManager.lastRadioActivity = System.currentTimeMillis()
                // The link succeeded → reset the node's retry attempts
                val n = meshManager.endpoints[endpointId]
                // Retry attempts are kept on the discovery entry, so the entry sharing this node
                // id is reset.
                meshManager.discovered.values.find { it.nodeId == n?.nodeId }?.attempts = 0
                // Falls back to the raw endpoint id when no neighbour was recorded.
                val name = n?.name ?: endpointId
                meshManager.log(LogKind.LINK, "🔗 Connected to $name")
                if (n != null) meshManager.stats.peerMet(n.nodeId)
                meshManager.notifier.vibrate(longArrayOf(0, 40, 60, 40))
                if (n != null) meshManager.sendPing(n)
                // sendLsa and shareAlertsWith run on every success, even when no neighbour was
                // recorded.
                meshManager.sendLsa()
                meshManager.shareAlertsWith(endpointId)
                meshManager.onTopologyChanged()
            } else
            // Handshake failure → drop the endpoint
                meshManager.endpoints.remove(endpointId)
        }
    }

    override fun onDisconnected(endpointId: String) {
        meshManager.scope.launch {
            // The %s in the message template is filled in by dropLink.
            meshManager.dropLink(endpointId, "Link to %s lost")
        }
    }
}
