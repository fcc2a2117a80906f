package com.dalbedex.android_tv.client.services.singletones.connectionManager

import microsoft.aspnet.signalr.client.hubs.HubProxy

/** Immutable identity of a SignalR hub session. */
data class ConnectionSession(
    val generation: Int,
    val proxy: HubProxy
) {
    /**
     * Identity hash, not equals, so a recreated proxy shows a different id.
     */
    val proxyId: Int get() = System.identityHashCode(proxy)
}
