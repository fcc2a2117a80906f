/*
 * Keeps retrying to bring the SignalRService connection back to the Connected state until one
 * attempt succeeds or the calling coroutine is cancelled, waiting a jittered, capped exponential
 * backoff between attempts. Each pass gets the target from determineConnectUrl, calls
 * connectionManager.connect, then waits up to ten seconds for Connected. On success it resets
 * runtime markers, restarts the state collector and forces post-registration. The loop shares
 * reconnectLock, reconnectGeneration, reconnecting and reconnectionJob with the service. When it
 * exits for any reason, it clears the reconnecting flag and job only if its run id still equals
 * the current generation, so a run whose id no longer matches leaves that state alone.
 */
package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.diagnostics.TestLog
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import microsoft.aspnet.signalr.client.ConnectionState
import timber.log.Timber

/**
 * The shared flags are cleared at the end only when reconnectRunId equals reconnectGeneration.
 * forceRecreate disables the already-connected shortcut and is passed on to connect. Either flag
 * causes the markers to be reset once before the first attempt.
 */
internal suspend fun SignalRService.startReconnectLoop(
    reconnectRunId: Int,
    reason: String,
    forceRecreate: Boolean,
    resetRegistration: Boolean
) {
    Timber.tag("SignalRService").i("startReconnectLoop: started. runId=%s, reason=%s, forceRecreate=%s, resetRegistration=%s", reconnectRunId, reason, forceRecreate, resetRegistration)
    try {
        var attempt = 0
        // The backoff base starts at 1000 ms and doubles after each failed attempt, capped at
        // maxBackoffMs: 1000, 2000, 4000, 8000, 8000 and so on.
        var backoffBaseMs = 1000L
        val maxBackoffMs = 8000L
        if (forceRecreate || resetRegistration) {
            TestLog.i {
                "SignalRService.startReconnectLoop.beforeResetMarkers " +
                    "reason=$reason forceRecreate=$forceRecreate resetRegistration=$resetRegistration"
            }
            resetConnectionRuntimeMarkers("reconnect-start-$reason")
        }
        // Cancellation is checked once per pass. A cancelled delay also throws, and either way the
        // finally block still runs.
        while (currentCoroutineContext().isActive) {
            attempt += 1
            TestLog.i {
                "SignalRService.startReconnectLoop.attempt.enter " +
                    "attempt=$attempt " +
                    "reason=$reason " +
                    "state=${connectionManager.state.value} " +
                    "proxyId=${currentProxyId()} " +
                    "forceRecreate=$forceRecreate " +
                    "resetRegistration=$resetRegistration"
            }
            // If the connection is already up, no new connect is made, but the collector is still
            // started and post-registration still runs. Registration is forced here only when
            // resetRegistration is true.
            if (!forceRecreate && connectionManager.state.value == ConnectionState.Connected) {
                TestLog.i {
                    "SignalRService.startReconnectLoop.alreadyConnected " +
                        "attempt=$attempt " +
                        "proxyId=${currentProxyId()} " +
                        "resetRegistration=$resetRegistration"
                }
                Timber.tag("SignalRService").i("startReconnectLoop: already connected, ensuring Android group registration")
                startConnectionStateCollector()
                performPostRegistrationIfNeeded(resetRegistration)
                break
            }
            TestLog.i {
                "SignalRService.startReconnectLoop.beforeDetermineConnectUrl attempt=$attempt"
            }
            // The URL and optional query are recomputed on every attempt, so a changed target is
            // picked up by the next retry.
            val (url: String, query: String?) = determineConnectUrl()
            TestLog.i {
                "SignalRService.startReconnectLoop.afterDetermineConnectUrl " +
                    "attempt=$attempt " +
                    "url=$url " +
                    "queryPresent=${query != null} " +
                    "queryHash=${query?.hashCode()?.toUInt()?.toString(16)}"
            }
            Timber.tag("SignalRService").i("Reconnect attempt #%d -> connect to: %s (hasQuery=%b, forceRecreate=%b)", attempt, url, query != null, forceRecreate)
            // Any exception during connect, wait or post-registration counts as a failed attempt and is retried
            try {
                TestLog.i {
                    "SignalRService.startReconnectLoop.beforeConnect " +
                        "attempt=$attempt " +
                        "state=${connectionManager.state.value} " +
                        "proxyId=${currentProxyId()}"
                }
                // A true result only means connect reported success; the state can lag behind it,
                // which is why the code waits for Connected next.
                val ok = connectionManager.connect(url, query, forceRecreate)
                TestLog.i {
                    "SignalRService.startReconnectLoop.afterConnect " +
                        "attempt=$attempt " +
                        "ok=$ok " +
                        "state=${connectionManager.state.value} " +
                        "proxyId=${currentProxyId()}"
                }
                Timber.tag("SignalRService").i("startReconnectLoop: connect returned=%b, currentProxyId=%s", ok, currentProxyId())
                if (ok) {
                    TestLog.i {
                        "SignalRService.startReconnectLoop.beforeWaitForConnected " +
                            "attempt=$attempt " +
                            "state=${connectionManager.state.value} " +
                            "proxyId=${currentProxyId()}"
                    }
                    Timber.tag("SignalRService").i("startReconnectLoop: connect() success, waiting for Connected state")
                    // If Connected is not reached within 10 seconds, the attempt counts as failed
                    // and falls through to the backoff sleep, not to a new connect.
                    val connected = waitForConnected(timeoutMs = 10_000)
                    TestLog.i {
                        "SignalRService.startReconnectLoop.afterWaitForConnected " +
                            "attempt=$attempt " +
                            "connected=$connected " +
                            "state=${connectionManager.state.value} " +
                            "proxyId=${currentProxyId()}"
                    }
                    if (connected) {
                        Timber.tag("SignalRService").i("startReconnectLoop: reconnected successfully on attempt #%d", attempt)
                        TestLog.i {
                            "SignalRService.startReconnectLoop.connected.beforeResetMarkers " +
                                "attempt=$attempt " +
                                "reason=$reason"
                        }
                        // Unlike the already-connected path, a fresh connection always resets the
                        // markers and forces post-registration.
                        resetConnectionRuntimeMarkers("reconnected-$reason")
                        TestLog.i {
                            "SignalRService.startReconnectLoop.connected.beforeStartStateCollector " +
                                "attempt=$attempt"
                        }
                        startConnectionStateCollector()
                        TestLog.i {
                            "SignalRService.startReconnectLoop.connected.beforePerformPostRegistration " +
                                "attempt=$attempt"
                        }
                        performPostRegistrationIfNeeded(force = true)
                        break
                    } else {
                        TestLog.w(
                            "SignalRService.startReconnectLoop.waitForConnectedTimeout " +
                                "attempt=$attempt " +
                                "state=${connectionManager.state.value} " +
                                "proxyId=${currentProxyId()}"
                        )
                        Timber.tag("SignalRService").w("startReconnectLoop: connect returned ok but state did not become Connected within timeout")
                    }
                } else {
                    TestLog.w(
                        "SignalRService.startReconnectLoop.connectReturnedFalse " +
                            "attempt=$attempt " +
                            "state=${connectionManager.state.value} " +
                            "proxyId=${currentProxyId()}"
                    )
                    Timber.tag("SignalRService").w("startReconnectLoop: connectionManager.connect returned false")
                }
            } catch (e: Exception) {
                TestLog.e(
                    e,
                    "SignalRService.startReconnectLoop.connectException " +
                        "attempt=$attempt " +
                        "errorType=${e::class.java.name} " +
                        "message=${e.message} " +
                        "state=${connectionManager.state.value} " +
                        "proxyId=${currentProxyId()}"
                )
                Timber.tag("SignalRService").e(e, "startReconnectLoop: connection attempt failed (attempt=%d)", attempt)
            }
            // Up to 10% jitter in either direction around the current backoff
            val jitter = (backoffBaseMs * 0.1).toLong()
            val sleepMs = backoffBaseMs + (-jitter..jitter).random()
            Timber.tag("SignalRService").i("startReconnectLoop: attempt #%d failed, sleeping %d ms", attempt, sleepMs)
            TestLog.i {
                "SignalRService.startReconnectLoop.sleep " +
                    "attempt=$attempt " +
                    "sleepMs=$sleepMs"
            }
            delay(sleepMs)
            // Doubling happens after the sleep, so the first failure waits about 1 s and the
            // fourth and later failures wait about 8 s.
            backoffBaseMs = (backoffBaseMs * 2).coerceAtMost(maxBackoffMs)
        }
    } finally {
        // Holding reconnectLock makes the generation check and the clearing one step for all code
        // that takes the same lock.
        synchronized(reconnectLock) {
            // A run whose id is no longer current must not clear the reconnecting flag or job,
            // since that state now belongs to the run holding the current id.
            if (reconnectGeneration.get() == reconnectRunId) {
                Timber.tag("SignalRService").i("startReconnectLoop: finished, clearing reconnection state. runId=%s", reconnectRunId)
                reconnecting.set(false)
                reconnectionJob = null
            } else {
                Timber.tag("SignalRService").i(
                    "startReconnectLoop: stale finish ignored. runId=%s, currentRunId=%s",
                    reconnectRunId,
                    reconnectGeneration.get()
                )
            }
        }
    }
}
