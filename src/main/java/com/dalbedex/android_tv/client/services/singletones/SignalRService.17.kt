package com.dalbedex.android_tv.client.services.singletones

import android.os.SystemClock
import com.dalbedex.android_tv.client.enumerations.TimerAction
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionSession
import com.dalbedex.android_tv.client.services.singletones.health.InboundProbeTracker
import com.dalbedex.android_tv.client.services.singletones.health.PongResult
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.services.timerDispatcher.TimerEvent
import com.dalbedex.android_tv.client.services.timerDispatcher.TimerEventDispatcher
import com.dalbedex.android_tv.diagnostics.TestLog
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import microsoft.aspnet.signalr.client.ConnectionState
import timber.log.Timber

class SignalRService(
    private val connectionManager: ConnectionManager,
    private val timerEventDispatcher: TimerEventDispatcher,
    private val dispatcher: CoroutineDispatcher
) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the other work in this scope.
     */
    private var scope = CoroutineScope(dispatcher + SupervisorJob() + CoroutineName("SignalRService"))

    // Inbound-alive tracking, both based on SystemClock.elapsedRealtime().
    // lastSuccessfulPingAtMs — when the last matched health pong was received.
    // lastInboundSignalAtElapsedMs — when the last inbound signal was received.
    private val lastSuccessfulPingAtMs = AtomicLong(0L)
    private val lastInboundSignalAtElapsedMs = AtomicLong(0L)
    private val inboundProbeTracker = InboundProbeTracker()
    private val healthProbeMutex = Mutex()

    private suspend fun runInboundHealthProbe(
        session: ConnectionSession,
        trigger: String
    ): Boolean = healthProbeMutex.withLock {
        // A stale or disconnected session returns false without arming a probe or scheduling a
        // reconnect.
        if (!connectionManager.isCurrent(session) ||
            connectionManager.state.value != ConnectionState.Connected
        ) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SIGNALR_HEALTH probe_skip_stale " +
                        "trigger=$trigger " +
                        "generation=${session.generation} " +
                        "proxyId=${session.proxyId} " +
                        "state=${connectionManager.state.value}"
                )
            }
            return@withLock false
        }

        val startedAt = SystemClock.elapsedRealtime()
        val probe = inboundProbeTracker.arm(
            generation = session.generation,
            proxyId = session.proxyId,
            startedAtElapsedMs = startedAt
        )
        val sendAcknowledged = AtomicBoolean(false)
        var failure: Throwable? = null
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SIGNALR_HEALTH probe_arm " +
                    "id=${probe.id} " +
                    "trigger=$trigger " +
                    "generation=${session.generation} " +
                    "proxyId=${session.proxyId}"
            )
        }

        try {
            // Send failures are reported to the tracker through onError or the catch, so await can
            // finish before the 10 s timeout; sendAcknowledged is only logged and does not decide
            // success.
            session.proxy.invoke("CheckAndroidConnection", SharedPreferencesManager.getValue("physicalAddress"))
                .done {
                    sendAcknowledged.set(true)
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SIGNALR_HEALTH send_ack " +
                                "id=${probe.id} " +
                                "generation=${session.generation} " +
                                "proxyId=${session.proxyId} " +
                                "current=${connectionManager.isCurrent(session)}"
                        )
                    }
                }
                .onError { error ->
                    val actualError = error ?: IllegalStateException("SignalR health invoke failed")
                    inboundProbeTracker.fail(probe, actualError)
                    TestLog.e(
                        actualError,
                        "SIGNALR_HEALTH send_error " +
                            "id=${probe.id} " +
                            "generation=${session.generation} " +
                            "proxyId=${session.proxyId} " +
                            "current=${connectionManager.isCurrent(session)}"
                    )
                }
        } catch (e: Throwable) {
            inboundProbeTracker.fail(probe, e)
            TestLog.e(
                e,
                "SIGNALR_HEALTH invoke_error " +
                    "id=${probe.id} " +
                    "generation=${session.generation} " +
                    "proxyId=${session.proxyId}"
            )
            failure = e
        }

        // Waits at most 10 s for the matching pong; a timeout yields null and counts as a failed
        // probe, the same as a send error.
        val pong = try {
            withTimeoutOrNull(10000L) {
                inboundProbeTracker.await(probe)
            }
        } catch (cancellation: CancellationException) {
            // Only swallow the cancellation when this coroutine itself is still active.
            if (!coroutineContext.isActive) throw cancellation
            failure = cancellation
            null
        } catch (e: Throwable) {
            failure = e
            null
        }

        // A pong only counts if the session is still current; a pong that arrives after a session
        // swap is treated as a failure, and no reconnect follows because shouldReconnect is then
        // false.
        if (pong != null && connectionManager.isCurrent(session)) {
            val pongTs = pong.receivedAtElapsedMs
            // Clamped at 0 so a pong timestamp before the probe start never logs a negative
            // latency.
            val latencyMs = (pongTs - probe.startedAtElapsedMs).coerceAtLeast(0L)
            val prevPingTs = lastSuccessfulPingAtMs.getAndSet(pongTs)
            // -1 marks that there was no earlier successful pong.
            val pingGapMs = if (prevPingTs > 0L) pongTs - prevPingTs else -1L
            // Registration is forced on the first successful pong (previous timestamp 0), when
            // pongs are 12 s or more apart, or after a suspend gap. Example: previous pong at
            // 50000, this one at 63000 gives a gap of 13000, so it is forced.
            val forceRegistration = prevPingTs == 0L ||
                pingGapMs >= 12000L ||
                trigger.startsWith("after-suspend-gap")

            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SIGNALR_HEALTH probe_success " +
                        "id=${probe.id} " +
                        "trigger=$trigger " +
                        "generation=${session.generation} " +
                        "proxyId=${session.proxyId} " +
                        "latencyMs=$latencyMs " +
                        "sendAck=${sendAcknowledged.get()} " +
                        "pingGapMs=$pingGapMs"
                )
            }
            refreshAndroidGroupRegistrationIfDue(
                reason = if (forceRegistration) "inbound-pong-after-gap-$pingGapMs" else "inbound-pong",
                force = forceRegistration
            )
            return@withLock true
        }

        // Disarms the probe so a late pong for it is not matched after the failure is decided.
        inboundProbeTracker.clear(probe)

        val now = SystemClock.elapsedRealtime()
        val inboundAgeMs = elapsedAgeMs(lastInboundSignalAtElapsedMs.get(), now)
        val pongAgeMs = inboundProbeTracker.lastInboundAtElapsedMs
            ?.let { elapsedAgeMs(it, now) }
            ?: -1L
        // Reconnect is only scheduled for the session that is still current, so a probe from a
        // replaced session cannot tear down its successor.
        val shouldReconnect = connectionManager.isCurrent(session)

        TestLog.w(
            "SIGNALR_HEALTH probe_failed " +
                "id=${probe.id} " +
                "trigger=$trigger " +
                "generation=${session.generation} " +
                "proxyId=${session.proxyId} " +
                "sendAck=${sendAcknowledged.get()} " +
                "current=$shouldReconnect " +
                "state=${connectionManager.state.value} " +
                "inboundAgeMs=$inboundAgeMs " +
                "pongAgeMs=$pongAgeMs " +
                "errorType=${failure?.javaClass?.simpleName}"
        )

        if (shouldReconnect) {
            scheduleReconnect("inbound-health-failed-$trigger", forceRecreate = true, resetRegistration = true)
        }
        false
    }

    /**
     * Returns -1 when there is no timestamp (0 or less) or when the timestamp is later than now;
     * otherwise the age, e.g. now 9000, timestamp 4000 gives 5000.
     */
    private fun elapsedAgeMs(timestampMs: Long, nowMs: Long): Long {
        return if (timestampMs <= 0L || nowMs < timestampMs) -1L else nowMs - timestampMs
    }

    /**
     * The receive time is taken before matching so latency excludes the tracker's own work. Only
     * the tracker decides whether the pong is matched, stale or unsolicited; this method only
     * logs.
     */
    private fun handlePong(session: ConnectionSession, payload: String) {
        val receivedAt = SystemClock.elapsedRealtime()
        when (val result = inboundProbeTracker.acceptPong(
            generation = session.generation,
            proxyId = session.proxyId,
            payload = payload,
            receivedAtElapsedMs = receivedAt
        )) {
            is PongResult.Matched -> {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SIGNALR_HEALTH pong_matched " +
                            "id=${result.probe.id} " +
                            "generation=${session.generation} " +
                            "proxyId=${session.proxyId} " +
                            "latencyMs=${receivedAt - result.probe.startedAtElapsedMs} " +
                            "payloadLength=${payload.length}"
                    )
                }
            }
            is PongResult.Stale -> {
                TestLog.w(
                    "SIGNALR_HEALTH pong_stale " +
                        "expectedGeneration=${result.expectedGeneration} " +
                        "expectedProxy=${result.expectedProxyId} " +
                        "actualGeneration=${result.actualGeneration} " +
                        "actualProxy=${result.actualProxyId}"
                )
            }
            PongResult.Unsolicited -> {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SIGNALR_HEALTH pong_unsolicited " +
                            "generation=${session.generation} " +
                            "proxyId=${session.proxyId} " +
                            "payloadLength=${payload.length}"
                    )
                }
            }
        }
    }

    /**
     * Set while one timer event is being dispatched; further timer actions are dropped rather than
     * queued until it is reset.
     */
    private val isTimerActionHandled = AtomicBoolean(false)

    private fun resetTimerActionHandled() {
        isTimerActionHandled.set(false)
    }

    private fun handleTimerAction(interval: String, action: TimerAction?) {
        // compareAndSet lets exactly one caller claim the flag when several arrive at once.
        if (isTimerActionHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService")
                .i("onEvent_HandleTimer with interval = $interval, action = $action")
            // A null action releases the flag at once, because there is nothing to dispatch.
            action ?: return resetTimerActionHandled()
            scope.launch {
                timerEventDispatcher.dispatch(TimerEvent(interval, action))
                // The flag is released only after dispatch returns; if dispatch throws, this line
                // is skipped and later timer actions stay skipped.
                resetTimerActionHandled()
            }
        } else {
            Timber.tag("SignalRService")
                .i("onEvent_HandleTimer: skipping! Event already handled")
        }
    }
}
