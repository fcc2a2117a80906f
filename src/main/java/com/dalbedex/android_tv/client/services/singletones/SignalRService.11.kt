package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.diagnostics.TestLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

class SignalRService(val connectionManager: ConnectionManager) {
    lateinit var scope: CoroutineScope

    // Suspends until the connection manager reports a connected state; false if the timeout elapses first.
    suspend fun waitForConnected(timeoutMs: Long = 15000L): Boolean {
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.waitForConnected.enter timeoutMs=$timeoutMs initialState=${connectionManager.state.value} proxyId=${currentProxyId()}"
            )
        }
        // withTimeoutOrNull yields null on timeout, so the elvis maps a timeout to false; reaching
        // the trailing true means first() matched a Connected state.
        val connected = withTimeoutOrNull(timeoutMs) {
            // first() checks the current state value before waiting, so an already-connected
            // manager returns immediately without consuming the timeout.
            connectionManager.state.first { state ->
                when (state) {
                    is ConnectionState.Connected -> true
                    else -> false
                }
            }
            true
        } ?: false
        // Final state is read again here, so it may differ from the state that satisfied first().
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.waitForConnected.exit result=$connected finalState=${connectionManager.state.value} proxyId=${currentProxyId()}"
            )
        }
        return connected
    }
}
