/*
 * Failure that attach stores when its onDone check rejects a completed invocation.
 */
package com.dalbedex.android_tv.client.services.singletones.connectionManager

class SignalRInvocationRejectedException :
    IllegalStateException("SignalR invocation result belongs to a stale app-level run")
