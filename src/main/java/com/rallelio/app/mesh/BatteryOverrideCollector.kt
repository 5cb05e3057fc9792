/*
 * On each battery override value received, calls sendLsa and then publish on the manager.
 */
package com.rallelio.app.mesh

import kotlinx.coroutines.flow.FlowCollector

internal class BatteryOverrideCollector(private val manager: MeshManager) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        manager.sendLsa()
        manager.publish()
    }
}
