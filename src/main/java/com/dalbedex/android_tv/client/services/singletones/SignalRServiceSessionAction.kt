/*
 * Captures a session action and its arguments as a plain () -> Unit, so it can be passed around
 * and run later.
 */
package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.models.machineModel.Machine
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionSession

/**
 * Functional wrapper for session actions to defer execution
 */
class SignalRServiceSessionAction(
    private val service: SignalRService,
    private val session: ConnectionSession,
    private val function: () -> Unit,
    private val index: Int,
    private val savePositionAndPlaylistOnUnmount: Boolean,
    private val machine: Machine
) : () -> Unit {
    /**
     * Each call forwards the captured values to service.runSessionAction; invoking it twice runs
     * it twice.
     */
    override fun invoke() {
        service.runSessionAction(session, function, index, savePositionAndPlaylistOnUnmount, machine)
    }
}
