/*
 * Contract for a SignalR connection holder exposing connection state as a StateFlow, the current
 * proxy and session, and a generation number. isCurrent checks a previously obtained session.
 */
package com.dalbedex.android_tv.client.services.singletones.connectionManager

import kotlinx.coroutines.flow.StateFlow
import microsoft.aspnet.signalr.client.ConnectionState
import microsoft.aspnet.signalr.client.hubs.HubProxy

interface ConnectionManager {
    suspend fun connect(url: String, query: String? = null, forceRecreate: Boolean = false): Boolean
    fun disconnect()
    val state: StateFlow<ConnectionState>
    val proxy: HubProxy?
    val session: ConnectionSession?
    val latestGeneration: Int
    fun isCurrent(session: ConnectionSession): Boolean
}
