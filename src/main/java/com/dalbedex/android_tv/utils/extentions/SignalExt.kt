/*
 * Turns a SignalR hub proxy's callback-based invoke into a suspending call. The coroutine resumes
 * with the completion result or throws the reported error.
 */
package com.dalbedex.android_tv.utils.extentions

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import microsoft.aspnet.signalr.client.Action
import microsoft.aspnet.signalr.client.ErrorCallback
import microsoft.aspnet.signalr.client.hubs.HubProxy

// Suspends until the hub invocation completes or fails.
suspend fun invokeSignalRMethod(signalRClient: HubProxy, method: String, args: Array<Any>): Void? {
    return suspendCancellableCoroutine { continuation ->
        try {
            // Exceptions thrown synchronously by invoke are caught below and surface the same way
            // as asynchronous errors.
            val future = signalRClient.invoke(method, *args)
            // The result is a Void, so the caller learns only that the call completed.
            future.done(Action<Void?> { result ->
                continuation.resume(result)
            }).onError(ErrorCallback { error ->
                continuation.resumeWithException(error!!)
            })
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }
}
