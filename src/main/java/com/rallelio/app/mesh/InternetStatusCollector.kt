/*
 * Handles each internet availability value: with autoGateway on, it logs and runs rebuildGraph,
 * sendLsa and retryPending before publishing.
 */
package com.rallelio.app.mesh

import kotlinx.coroutines.flow.FlowCollector

internal class InternetStatusCollector(private val manager: MeshManager) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (manager.settings.autoGateway) {
            manager.log(
                LogKind.CLOUD,
                if (value) "📶 Internet available — uploading any SOS this phone carries"
                else "📵 Internet lost"
            )
            manager.rebuildGraph()
            manager.sendLsa()
            manager.retryPending()
        }
        manager.publish()
        // retryCloud runs only on a true value and only when isGateway holds, after publish.
        if (value && manager.isGateway()) manager.retryCloud()
    }
}
