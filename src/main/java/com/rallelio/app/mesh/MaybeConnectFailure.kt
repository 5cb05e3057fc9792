package com.rallelio.app.mesh

internal suspend fun MeshManager.onMaybeConnectFailure(discovered: MeshManager.Discovered, exception: Exception) {
    pendingRequests.remove(discovered.endpointId)
    val m = exception.message ?: ""
    // Failures reporting 8003 are not logged
    if (!m.contains("8003")) {
        log(
            LogKind.LINK,
            "Connect to ${discovered.name} failed (${friendly(exception)}), retrying",
        )
    }
}
