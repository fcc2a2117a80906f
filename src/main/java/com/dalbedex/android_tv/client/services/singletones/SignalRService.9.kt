package com.dalbedex.android_tv.client.services.singletones

import android.os.Build
import com.google.gson.Gson
import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.models.machineModel.Machine
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaylistSnapshotComparator
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitPlaylistPolicy
import com.dalbedex.android_tv.client.services.ConnectivityObserver
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.walls.helpers.PhysicalAddressHelper
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.presentation.MawiOriginApp
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import microsoft.aspnet.signalr.client.ConnectionState
import timber.log.Timber

class SignalRService(
    private val connectionManager: ConnectionManager
) {

    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var stateCollectorJob: Job? = null
    private var reconnectionJob: Job? = null
    private var networkCollectorJob: Job? = null

    private val temporaryHandlersRegistered = AtomicBoolean(false)
    private val registeredHandlersRegistered = AtomicBoolean(false)
    private val recoveryMode = MutableStateFlow(RecoveryMode.NONE)
    private val lastPostRegistrationProxyId = AtomicInteger(-1)
    private val lastAndroidGroupRegistrationAtMs = AtomicLong(0L)
    private val androidGroupRefreshInProgress = AtomicBoolean(false)
    private val stateCollectorProxyId = AtomicInteger(-1)
    private val lastTemporaryHandlersRegisteredProxyId = AtomicInteger(-1)
    private val lastHandlersRegisteredProxyId = AtomicInteger(-1)
    private val reconnecting = AtomicBoolean(false)
    private val directRegisteredConnectInProgress = AtomicBoolean(false)
    private val reconnectLock = Any()
    private val reconnectGeneration = AtomicInteger(0)

    private enum class RecoveryMode {
        NONE,
        PAIRING,
        REGISTERED
    }

    private fun persistCurrentScheduleSnapshot(schedule: Schedule) {
        SharedPreferencesManager.saveValue("SchedulePlayList", Gson().toJson(schedule))
        SharedPreferencesManager.savePlayingPlaylist(schedule.playlist)
        SharedPreferencesManager.savePlayingPlaylistTitle(schedule.playlist.playlistTitle)
    }

    /**
     * Schedules are compared by their JSON form; if either side is null they differ only when
     * exactly one is null.
     */
    private fun hasScheduleSnapshotChanged(current: Schedule?, updated: Schedule?): Boolean {
        return if (current == null || updated == null) {
            current != updated
        } else {
            Gson().toJson(current) != Gson().toJson(updated)
        }
    }

    /**
     * Only rendering-relevant differences count; split playlists additionally log the change under
     * the SplitPlayback tag.
     */
    private fun hasPlaylistSnapshotChanged(current: Playlist?, updated: Playlist?): Boolean {
        val changed = PlaylistSnapshotComparator.hasRenderingChanges(current, updated)
        if (changed && (SplitPlaylistPolicy.containsSupportedSplit(current) || SplitPlaylistPolicy.containsSupportedSplit(updated))) {
            Timber.tag("SplitPlayback").i(
                "event=snapshot_changed source=signalr currentPlaylistId=%s updatedPlaylistId=%s",
                current?.id,
                updated?.id
            )
        }
        return changed
    }

    private fun setRecoveryMode(mode: RecoveryMode, reason: String) {
        val oldMode = recoveryMode.value
        // Setting the same mode again is logged but does not write the state flow.
        if (oldMode == mode) {
            Timber.tag("SignalRService").i("RecoveryMode unchanged: %s, reason=%s", mode, reason)
            return
        }
        recoveryMode.value = mode
        Timber.tag("SignalRService").i("RecoveryMode changed: %s -> %s, reason=%s", oldMode, mode, reason)
    }

    private fun buildTemporaryMachineOrNull(): Machine? {
        val pairingCode = SharedPreferencesManager.getValue("pairing_code")

        // Without a pairing code no temporary machine can be built; callers get null.
        if (pairingCode.isBlank()) {
            Timber.tag("SignalRService").w("buildTemporaryMachineOrNull(): pairing_code is blank")
            return null
        }

        Timber.tag("SignalRService").i("buildTemporaryMachineOrNull(): pairingCode=%s", pairingCode)

        return Machine(
            pairingCode = pairingCode,
            title = "Untitled",
            version = "v ${MawiOriginApp.versionName}",
            model = Build.MODEL,
            ipAddress = PhysicalAddressHelper.internalIpAddress,
            isOnline = true,
            groupId = null,
            screenRotation = ScreenRotationMode.Landscape.value,
            tags = emptyList()
        )
    }
    /**
     * Runs on the service scope so callers on the collector are not blocked by the registration
     * work.
     */
    private fun performTemporaryRegistrationIfNeeded(forceTemporaryRegistration: Boolean = false) {
        scope.launch {

            performTemporaryRegistrationWork(forceTemporaryRegistration)
        }
    }

    internal fun startConnectionStateCollector() {
        // A missing proxy id is stored as -1, the same value the markers use for "not registered",
        // so it never matches a real proxy.
        val currentProxyId = currentProxyId() ?: -1

        Timber.tag("SignalRService").i("startConnectionStateCollector called. Current proxy id=$currentProxyId")
        val collectorJob = stateCollectorJob
        if (collectorJob?.isActive == true) {
            val collectorProxyId = stateCollectorProxyId.get()
            // Collector restarts only when the proxy id differs; a repeat call for the same proxy
            // is a no-op.
            if (collectorProxyId == currentProxyId) {
                Timber.tag("SignalRService").i("State collector is already active for proxyId=$collectorProxyId")
                return
            }

            // The proxy changed under a live collector, so every marker tied to the old proxy id
            // is cleared; otherwise handler and post-registration steps would be skipped on the
            // new proxy as already done.
            lastTemporaryHandlersRegisteredProxyId.set(-1)
            lastHandlersRegisteredProxyId.set(-1)
            temporaryHandlersRegistered.set(false)
            registeredHandlersRegistered.set(false)
            lastPostRegistrationProxyId.set(-1)
            lastAndroidGroupRegistrationAtMs.set(0L)

            Timber.tag("SignalRService")
                .i("State collector active for proxyId=$collectorProxyId but proxy changed -> restarting collector for proxyId=$currentProxyId")

            stateCollectorJob?.cancel()
            stateCollectorJob = null
        }

        stateCollectorProxyId.set(currentProxyId)

        stateCollectorJob = scope.launch {
            connectionManager.state.collect(connectionStateCollector())
        }
    }

    private fun onConnectedState() {
        val token = SharedPreferencesManager.getValue("token")
        val tokenPresent = token.isNotBlank()

        Timber.tag("SignalRService").i(
            "onConnectedState: deciding next action. recoveryMode=%s, tokenPresent=%s, proxyId=%s",
            recoveryMode.value,
            tokenPresent,
            currentProxyId()
        )

        // A stored token always wins over the current recovery mode: the machine is treated as
        // registered even if the mode was NONE or PAIRING.
        if (tokenPresent) {
            if (recoveryMode.value != RecoveryMode.REGISTERED) {
                setRecoveryMode(RecoveryMode.REGISTERED, "onConnectedState detected tokenPresent=true")
            }

            Timber.tag("SignalRService").i(
                "onConnectedState: REGISTERED path selected. recoveryMode=%s, proxyId=%s",
                recoveryMode.value,
                currentProxyId()
            )

            runRegisteredFlowForCurrentProxy()
            return
        }

        if (recoveryMode.value == RecoveryMode.PAIRING) {
            Timber.tag("SignalRService").i(
                "onConnectedState: PAIRING path selected. recoveryMode=%s, proxyId=%s",
                recoveryMode.value,
                currentProxyId()
            )

            runPairingFlowForCurrentProxy(forceTemporaryRegistration = false)
            return
        }

        // With no token and mode NONE nothing is started; pairing begins only through an explicit
        // registration call.
        Timber.tag("SignalRService").i(
            "onConnectedState: no token and mode=%s -> waiting for explicit registerMachine()",
            recoveryMode.value
        )
    }

    private fun runPairingFlowForCurrentProxy(forceTemporaryRegistration: Boolean) {
        Timber.tag("SignalRService").i(
            "runPairingFlowForCurrentProxy(forceTemporaryRegistration=%s), proxyId=%s, recoveryMode=%s",
            forceTemporaryRegistration,
            currentProxyId(),
            recoveryMode.value
        )

        try {
            registerTemporaryHandlers()
            performTemporaryRegistrationIfNeeded(forceTemporaryRegistration = forceTemporaryRegistration)
        } catch (e: Exception) {
            Timber.tag("SignalRService").e(e, "runPairingFlowForCurrentProxy failed")
        }
    }

    private fun runRegisteredFlowForCurrentProxy() {
        Timber.tag("SignalRService").i(
            "runRegisteredFlowForCurrentProxy(), proxyId=%s, recoveryMode=%s",
            currentProxyId(),
            recoveryMode.value
        )

        try {
            // On the registered path the temporary-handler flag is set to true so the pairing flow
            // does not register its handlers on this proxy, and the registered flag is reset so
            // handlers are registered afresh.
            temporaryHandlersRegistered.set(true)
            registeredHandlersRegistered.set(false)

            val registrationSucceeded = registerRegisteredHandlers()

            if (registrationSucceeded) {
                performPostRegistrationIfNeeded()
            } else {
                // A failed handler registration rebuilds the connection and resets registration
                // instead of leaving a connected proxy with no handlers.
                scheduleReconnect(
                    reason = "registered-handler-registration-failed",
                    forceRecreate = true,
                    resetRegistration = true
                )
            }
        } catch (e: Exception) {
            Timber.tag("SignalRService").e(e, "runRegisteredFlowForCurrentProxy failed")
        }
    }

    private fun onDisconnectedState(): Boolean {
        Timber.tag("SignalRService").w(
            "onDisconnectedState: cleaning up. currentProxyId=%s, recoveryMode=%s",
            currentProxyId(),
            recoveryMode.value
        )

        // All per-proxy markers are cleared so the next connection repeats handler registration
        // and post-registration from scratch.
        temporaryHandlersRegistered.set(false)
        registeredHandlersRegistered.set(false)
        lastTemporaryHandlersRegisteredProxyId.set(-1)
        lastHandlersRegisteredProxyId.set(-1)
        lastPostRegistrationProxyId.set(-1)
        lastAndroidGroupRegistrationAtMs.set(0L)
        androidGroupRefreshInProgress.set(false)

        // Returns whether a reconnect should follow; in mode NONE nothing is owned yet, so false.
        if (recoveryMode.value == RecoveryMode.NONE) {
            Timber.tag("SignalRService").i(
                "onDisconnectedState: RecoveryMode.NONE -> reconnect is not needed"
            )
            return false
        }

        Timber.tag("SignalRService").i(
            "onDisconnectedState: reconnect is allowed for recoveryMode=%s",
            recoveryMode.value
        )
        return true
    }

    private fun observeNetworkConnectivity(connectivityObserver: ConnectivityObserver) {
        // At most one network collector runs; later calls while it is active are ignored.
        if (networkCollectorJob?.isActive == true) return

        networkCollectorJob = scope.launch {
            observeNetworkConnectivityWork(connectivityObserver)
        }
    }

    internal fun onNetworkAvailable() {
        Timber.tag("SignalRService").i(
            "onNetworkAvailable: recoveryMode=%s, state=%s, reconnecting=%s, directConnect=%s",
            recoveryMode.value,
            connectionManager.state.value,
            reconnecting.get(),
            directRegisteredConnectInProgress.get()
        )

        // A direct registered connect is already bringing the connection up; a network event at
        // this point is dropped to avoid a competing reconnect.
        if (directRegisteredConnectInProgress.get()) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SIGNALR_RECOVERY network_available_coalesced " +
                        "state=${connectionManager.state.value} " +
                        "generation=${connectionManager.getLatestGeneration()} " +
                        "proxyId=${currentProxyId()}"
                )
            }
            return
        }

        if (connectionManager.state.value == ConnectionState.Connected) {
            val proxyId = currentProxyId() ?: -1
            // Connected but post-registration not recorded for this proxy id: post-registration is
            // forced rather than reconnecting.
            if (lastPostRegistrationProxyId.get() != proxyId) {
                Timber.tag("SignalRService").w(
                    "onNetworkAvailable: connection is Connected but Android group is not confirmed for proxyId=%s -> forcing post-registration",
                    proxyId
                )
                performPostRegistrationIfNeeded(force = true)
            } else {
                Timber.tag("SignalRService").i(
                    "onNetworkAvailable: connection is already registered for proxyId=%s -> verifying inbound path",
                    proxyId
                )
                // Already registered on this proxy, so only a recovery check runs; the connection
                // is not torn down.
                requestRecoveryCheck("network-available-connected")
            }
            return
        }

        // Checked after the Connected case so a connected proxy is still verified while a
        // reconnect flag is set.
        if (reconnecting.get()) {
            Timber.tag("SignalRService").i("Reconnect already in progress")
            return
        }

        when (recoveryMode.value) {
            RecoveryMode.NONE -> {
                Timber.tag("SignalRService").i(
                    "RecoveryMode.NONE -> reconnect not needed"
                )
            }

            RecoveryMode.PAIRING,
            RecoveryMode.REGISTERED -> {
                Timber.tag("SignalRService").i(
                    "onNetworkAvailable: scheduling forced reconnect for recoveryMode=%s",
                    recoveryMode.value
                )

                scheduleReconnect(
                    reason = "on-network-available-${recoveryMode.value.name.lowercase()}",
                    forceRecreate = true,
                    resetRegistration = true
                )
            }
        }
    }

    private fun onNetworkLost() {
        // The underlying connection is disconnected explicitly because it is not relied on to
        // notice the loss itself.
        Timber.tag("SignalRService").w("onNetworkLost: forcing underlying disconnect to recover SignalR library state")
        try {
            connectionManager.disconnect()
        }catch (e: Exception){
            Timber.tag("SignalRService").e(e, "Error while forcing disconnect on network lost")
        }
        resetConnectionRuntimeMarkers("network-lost")
        // The loop is cancelled after the markers are reset; a fresh reconnect is expected to
        // start from onNetworkAvailable once the network returns.
        cancelReconnectionLoop()
    }

    private fun scheduleReconnect(
        reason: String = "",
        forceRecreate: Boolean = false,
        resetRegistration: Boolean = false
    ) {
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SIGNALR_RECOVERY reconnect_request reason=$reason " +
                    "forceRecreate=$forceRecreate resetRegistration=$resetRegistration " +
                    "state=${connectionManager.state.value} " +
                    "generation=${connectionManager.session?.generation} " +
                    "proxyId=${currentProxyId()} active=${reconnectionJob?.isActive == true}"
            )
        }
        // Checking the active job, cancelling it and launching a replacement happen under one lock
        // so a forced request and a normal request cannot both see "no active job" and each start
        // a loop.
        synchronized(reconnectLock) {
            if (reconnectionJob?.isActive == true) {
                // A non-forced request never interrupts a running loop; only a forced request
                // replaces it.
                if (!forceRecreate) {
                    Timber.tag("SignalRService").i(
                        "scheduleReconnect: reconnection already active, skipping. reason=%s",
                        reason
                    )
                    return
                }

                Timber.tag("SignalRService").i(
                    "scheduleReconnect: cancelling active reconnect for forced request. reason=%s",
                    reason
                )
                reconnectionJob?.cancel()
                reconnectionJob = null
                // The flag is cleared here so the compare-and-set below can claim it for the
                // replacement loop.
                reconnecting.set(false)
            }

            // The compare-and-set keeps two callers that both passed the active-job check from
            // launching parallel reconnect loops; the loser returns without scheduling.
            if (!reconnecting.compareAndSet(false, true)) {
                Timber.tag("SignalRService").i(
                    "scheduleReconnect: reconnecting flag already set, skipping. reason=%s",
                    reason
                )
                return
            }

            // Each launched loop gets a new run id; cancelReconnectionLoop also bumps this
            // counter, so a loop whose id no longer matches the counter has been superseded by a
            // later schedule or cancel.
            val reconnectRunId = reconnectGeneration.incrementAndGet()
            reconnectionJob = scope.launch(
                Dispatchers.IO +
                    CoroutineName("SignalR-reconnect-$reconnectRunId")
            ) {
                scheduledReconnectWork(reconnectRunId, reason, forceRecreate, resetRegistration)
            }
        }
    }

    private fun cancelReconnectionLoop() {
        synchronized(reconnectLock) {
            if (reconnectionJob?.isActive == true) {
                Timber.tag("SignalRService").i("cancelReconnectionLoop: cancelling")
                reconnectionJob?.cancel()
                reconnectionJob = null
                // Bumping the generation here lets a loop that has already passed a suspension
                // point detect it was cancelled.
                reconnectGeneration.incrementAndGet()
            }

            // Cleared even when no job was active, so a stale flag cannot block the next
            // scheduleReconnect.
            reconnecting.set(false)
        }
    }

}
