package com.dalbedex.android_tv.client.services.singletones

import android.os.SystemClock
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionSession
import com.dalbedex.android_tv.client.services.singletones.health.InboundProbeTracker
import com.dalbedex.android_tv.client.services.singletones.health.SuspendGapDetector
import com.dalbedex.android_tv.diagnostics.TestLog
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import microsoft.aspnet.signalr.client.ConnectionState
import timber.log.Timber

class SignalRService(private val connectionManager: ConnectionManager) {

  private lateinit var scope: CoroutineScope

  // Tracks inbound health probes of the current ping loop.
  private val inboundProbeTracker = InboundProbeTracker()

  // Measures elapsed time between loop wake-ups (SystemClock.elapsedRealtime)
  // and reports a gap when the process was suspended between them.
  private val suspendGapDetector = SuspendGapDetector()

  // Connection generation, proxy id and run id the current ping loop belongs to.
  private val pingGeneration = java.util.concurrent.atomic.AtomicInteger(0)
  private val pingProxyId = java.util.concurrent.atomic.AtomicInteger(-1)
  private val pingLoopRunId = java.util.concurrent.atomic.AtomicInteger(0)
  private val pingLoopLock = Any()
  private val lastPostRegistrationProxyId = java.util.concurrent.atomic.AtomicInteger(-1)

  // Health ping loop job; null when no loop is running.
  private var pingJob: Job? = null

  // Starts the health ping loop for the current connection unless one is already
  // running for it. The loop probes inbound traffic every 4 s and restarts itself
  // when it ends while the connection is still current and connected.
  private fun ensurePingLoop(connectionSession: ConnectionSession, reason: String) {
    synchronized(pingLoopLock) {
      // Never starts a loop for a superseded or disconnected session, so callers may invoke this
      // freely on any state change.
      if (!connectionManager.isCurrent(connectionSession) || connectionManager.state.value != ConnectionState.Connected) {
        if (TestLog.verboseDiagnosticsEnabled) {
        Timber.tag("TestTag").i("SIGNALR_HEALTH loop_skip_stale reason=$reason generation=${connectionSession.generation} proxyId=${connectionSession.proxyId} state=${connectionManager.state.value}")
        }
        return
      }

      // A loop is reused only when it is active and matches both generation and proxy id. A
      // reconnect that changes either one replaces the loop.
      val alreadyRunningForThisConnection =
        pingJob?.isActive == true &&
          pingGeneration.get() == connectionSession.generation &&
          pingProxyId.get() == connectionSession.proxyId
      if (alreadyRunningForThisConnection) {
        if (TestLog.verboseDiagnosticsEnabled) {
        Timber.tag("TestTag").i("SIGNALR_HEALTH loop_reuse reason=$reason generation=${connectionSession.generation} proxyId=${connectionSession.proxyId}")
        }
        return
      }

      // Any older loop is cancelled, and incrementing pingLoopRunId also makes its while-condition
      // fail. The tracker and gap detector are reset so the new run does not inherit probe or
      // timing state from the old one.
      pingJob?.cancel()
      inboundProbeTracker.reset()
      suspendGapDetector.reset()
      pingGeneration.set(connectionSession.generation)
      pingProxyId.set(connectionSession.proxyId)
      val runId = pingLoopRunId.incrementAndGet()
      if (TestLog.verboseDiagnosticsEnabled) {
        Timber.tag("TestTag").i("SIGNALR_HEALTH loop_start reason=$reason runId=$runId generation=${connectionSession.generation} proxyId=${connectionSession.proxyId}")
      }
      pingJob = scope.launch(Dispatchers.IO + CoroutineName("SignalR-ping-${connectionSession.generation}-${connectionSession.proxyId}")) {
        var restartSameConnection = true
        while (isActive && pingLoopRunId.get() == runId && connectionManager.isCurrent(connectionSession)) {
          // Detect suspend gaps before probing so the probe trigger can carry the gap.
          val nowElapsedMs = SystemClock.elapsedRealtime()
          val gapMs = suspendGapDetector.pulse(nowElapsedMs)
          if (gapMs != null) {
            TestLog.w("SIGNALR_HEALTH suspend_gap runId=$runId generation=${connectionSession.generation} proxyId=${connectionSession.proxyId} gapMs=$gapMs")
          }

          // The gap length goes into the probe reason. For example, a 90000 ms suspend gives
          // "after-suspend-gap-90000".
          val reason = if (gapMs == null) {
            "periodic"
          } else {
            "after-suspend-gap-$gapMs"
          }
          // A failed probe ends this run. The block after the loop then decides whether to start a
          // fresh one for the same connection.
          if (!runInboundHealthProbe(connectionSession, reason)) {
            break
          }

          requestPeriodicScheduleSnapshotIfDue(SystemClock.elapsedRealtime())

          // Wake-ups are at least 4 s apart, plus the probe time. A much longer interval is what
          // the gap detector reports as a suspend.
          delay(4000L)
        }

        if (TestLog.verboseDiagnosticsEnabled) {
          Timber.tag("TestTag").i("SIGNALR_HEALTH loop_stop runId=$runId generation=${connectionSession.generation} proxyId=${connectionSession.proxyId} current=${connectionManager.isCurrent(connectionSession)} currentRunId=${pingLoopRunId.get()} state=${connectionManager.state.value}")
        }

        // A stale loop (superseded by a newer run) must not clear or restart
        // the loop that now owns the health monitoring.
        synchronized(pingLoopLock) {
          // Runs only after the loop ends. A loop whose runId is no longer the latest must not
          // clear pingJob or restart, because pingJob already points at the newer loop.
          if (pingLoopRunId.get() != runId) {
            restartSameConnection = false
            return@launch
          }
          pingJob = null
          // Restarts only if the connection is still current and Connected, and its proxy id
          // matches the last post-registration proxy id. Otherwise the loop stays stopped until
          // something else calls ensurePingLoop.
          if (connectionManager.isCurrent(connectionSession) &&
            connectionManager.state.value == ConnectionState.Connected &&
            lastPostRegistrationProxyId.get() == connectionSession.proxyId
          ) {
            restartSameConnection = true
          } else {
            restartSameConnection = false
          }
        }
        if (!restartSameConnection) return@launch

        if (TestLog.verboseDiagnosticsEnabled) {
          Timber.tag("TestTag").i("SIGNALR_HEALTH loop_restart_connected runId=$runId generation=${connectionSession.generation} proxyId=${connectionSession.proxyId}")
        }
        
        // Waits 1 s before restarting so that a loop that keeps ending cannot respawn in a tight
        // cycle while the connection stays Connected.
        delay(1000)
        // Recheck: during the delay the connection may have been replaced
        if (connectionManager.isCurrent(connectionSession) && connectionManager.state.value == ConnectionState.Connected) {
          // Re-enters under pingLoopLock. The stale and reuse checks there prevent a second loop
          // if another caller already started one during the delay.
          ensurePingLoop(connectionSession, "loop-ended-while-connected")
        }
      }
    }
  }

}
