/*
 * Pairs this device with the server: it logs in and stores the tokens, reconciles the device's
 * physical address with the server's sync package, and builds a Monitor and a Machine from the
 * first server monitor profile or from local defaults. It then replaces the temporary SignalR
 * connection with an authorized one. Local state is saved, the schedule snapshot applied and
 * handlers registered only after that connection reaches Connected. The machine is then registered
 * on the current session, and only an acknowledged registration starts the ping loop and
 * collectors and notifies the web client. Connect, wait and handler-registration failures schedule
 * a reconnect with a distinct reason and return, while cancellation is rethrown.
 */
package com.dalbedex.android_tv.client.services.singletones

import android.os.Build
import android.os.SystemClock

import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.enumerations.StartOptions
import com.dalbedex.android_tv.client.helpers.BaseGatewayUriBuilderHelper
import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.models.machineModel.Machine
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.auth.AuthenticationManager
import com.dalbedex.android_tv.client.services.singletones.monitorManager.MonitorManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.walls.helpers.PhysicalAddressHelper
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.utils.deviceHelper.DeviceHelper

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Extension on SignalRService, so connectionManager, scope and the reconnect helpers below belong
 * to that service.
 */
suspend fun SignalRService.registerTemporaryHandlersFlow(
    userName: String,
    privateKey: String,
    macAddress: String,
    locationName: String? = null,
    categoryId: Int? = null
) {
    val authResponse = AuthenticationManager().login(userName, privateKey)
    Timber.d("getDataFromServer")
    // A missing token is stored as an empty string rather than skipped, and the log records only
    // whether each token is non-blank.
    val accessToken = authResponse.token?.accessToken.orEmpty()
    val refreshToken = authResponse.token?.refreshToken.orEmpty()
    SharedPreferencesManager.saveValue("token", accessToken)
    SharedPreferencesManager.saveValue("refreshToken", refreshToken)
    Timber.tag("SignalRService").i(
        "Auth tokens stored. accessTokenPresent=%s, refreshTokenPresent=%s",
        accessToken.isNotBlank(),
        refreshToken.isNotBlank()
    )

    val machineSyncPackage = ServerInteractionProvider.syncMachineWithServer()

    val serverPhysicalAddress = machineSyncPackage?.machinePhysicalAddress
    Timber.tag("SignalRService").i("serverPhysicalAddress=%s", serverPhysicalAddress)
    var confirmedMachineSyncPackage = machineSyncPackage
    // The server is updated only when it reports an address that differs from the local one. For
    // example, server "A" and local "B" calls updatePhysicalAddress("A", "B"). A null server
    // address skips this.
    if (serverPhysicalAddress != macAddress && serverPhysicalAddress != null) {
        val updated = ServerInteractionProvider.updatePhysicalAddress(serverPhysicalAddress, macAddress)
        if (updated) {
            // On success the package is copied with macAddress as its first property, so later
            // reads use the confirmed package.
            confirmedMachineSyncPackage = confirmedMachineSyncPackage?.copy(macAddress)
        }
    }
    // The local address is saved whether or not the server update succeeded.
    updatePreference("physicalAddress", macAddress)
    val idAssignedPlaylist = SharedPreferencesManager.assignedPlaylistId

    val monitors = confirmedMachineSyncPackage?.monitorProfiles
    // Only the first monitor profile is used. A null or empty list leaves tempMonitor null, so
    // every fallback below applies.
    val tempMonitor = monitors?.getOrNull(0)
    val machine = tempMonitor?.machine
    if (TestLog.verboseDiagnosticsEnabled) {
        Timber.tag("TestTag").i(
            "SignalRService.ConnectAndroidDevice " +
                "tempMonitor=%s idAssignedPlaylist=%s",
            TestLog.monitorSummary(tempMonitor),
            idAssignedPlaylist
        )
    }

    val newMonitor = Monitor(
        handler = tempMonitor?.handler ?: MonitorManager.run {
            val existing = MonitorManager.getMonitorId()
            if (existing.isNotEmpty()) {
                existing
            } else {
                val fresh = MonitorManager.buildNewMonitorId()
                MonitorManager.saveMonitorId(fresh)
                fresh
            }
        },
        title = locationName,
        assignedPlaylistId = if (idAssignedPlaylist != null) tempMonitor?.assignedPlaylistId else null,
        machinePhysicalAddress = macAddress,
        isPrimary = tempMonitor?.isPrimary ?: true,
        startOptions = tempMonitor?.startOptions ?: StartOptions.Default,
        screenId = tempMonitor?.screenId ?: DeviceHelper.getScreenUniqueId(),
        duplicatedDeviceId = tempMonitor?.duplicatedDeviceId,
        version = MawiOriginApp.getVersionName(),
        boundX = tempMonitor?.boundX,
        boundY = tempMonitor?.boundY,
        assignedPlaylist = if (idAssignedPlaylist != null) tempMonitor?.assignedPlaylist else null,
        null,
        null
    )

    // The Machine gets the version with a "v " prefix, while the Monitor above gets the bare
    // version name.
    val versionToPass = "v ${MawiOriginApp.getVersionName()}"

    // The Machine carries only the single newMonitor. The host name falls back to the stored
    // locationName.
    val machineForTempConnection = Machine(
        physicalAddress = macAddress,
        hostName = locationName ?: SharedPreferencesManager.getValue("locationName"),
        version = versionToPass,
        ipAddress = PhysicalAddressHelper.getInternalIpAddress(),
        isAndroid = machine?.isAndroid ?: true,
        androidMode = machine?.androidMode ?: 0,
        categoryId = categoryId,
        rotationMode = SharedPreferencesManager.getRotationMode().value,
        monitors = listOf(newMonitor)
    )

    val queryString = buildAccessTokenQuery(accessToken)
    try {
        // Captured before the switch so the logs below can compare old and new proxy ids.
        val oldProxyId = currentProxyId()
        val authorizedUrl = BaseGatewayUriBuilderHelper.build()
        Timber.tag("SignalRService").i(
            "About to switch from temporary connection to authorized connection. " +
                "oldProxyId=%s, authorizedUrl=%s, queryPresent=%s",
            oldProxyId,
            authorizedUrl,
            queryString.isNotBlank()
        )
        setRecoveryMode(
            SignalRService.RecoveryMode.REGISTERED,
            reason = "ConnectAndroidDevice received; starting switch to authorized connection"
        )
        // forceRecreate replaces the temporary connection even if one is open, so the authorized
        // query string takes effect.
        val connected = connectionManager.connect(
            url = authorizedUrl,
            query = queryString,
            forceRecreate = true
        )
        Timber.tag("SignalRService").i(
            "Switch to authorized connection finished. connectedOk=%s, oldProxyId=%s, newProxyId=%s",
            connected,
            oldProxyId,
            currentProxyId()
        )
        if (!connected) {
            Timber.tag("SignalRService").w(
                "connect() returned false while switching to registered path. " +
                    "oldProxyId=%s, currentProxyId=%s",
                oldProxyId,
                currentProxyId()
            )
            // Every failure path schedules a reconnect loop, and each uses a distinct reason so the
            // failing step shows in logs.
            scheduleReconnect(reason = "register-temporary-handlers")
            return
        }
        // A true result from connect alone is not enough. The state must also reach Connected
        // within 5000 ms.
        val connectedState = waitForConnected(5_000L)
        Timber.tag("SignalRService").i(
            "Authorized connection waitForConnected returned=%s, currentProxyId=%s",
            connectedState,
            currentProxyId()
        )
        if (!connectedState) {
            Timber.tag("SignalRService")
                .w("Authorized connection did not reach Connected state within timeout, scheduling reconnect")
            scheduleReconnect(reason = "register-temporary-handlers-wait-for-connected-timeout")
            return
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not turned into a reconnect by the generic
        // catch.
        throw e
    } catch (e: Exception) {
        Timber.tag("SignalRService").e(e, "Error connecting to registered path")
        scheduleReconnect(reason = "register-temporary-handlers-connect-error")
        return
    }

    // The server's rotation is saved only after the authorized connection is up. Without a
    // machine, the stored rotation, already sent in machineForTempConnection, stays.
    if (machine != null) {
        SharedPreferencesManager.saveRotationMode(ScreenRotationMode.fromValue(machine.rotationMode))
    }

    // A server handler overrides the locally saved id. Without one, the id chosen while building
    // newMonitor stays saved.
    tempMonitor?.handler?.let { MonitorManager.saveMonitorId(it) }

    saveData(newMonitor, machineForTempConnection)
    // The schedule comes from the confirmed sync package and is applied after local data is saved.
    applyAuthoritativeScheduleSnapshot(confirmedMachineSyncPackage, "pairing")

    if (!registerRegisteredHandlers()) {
        scheduleReconnect(reason = "pairing-handler-registration-failed")
        return
    }
    val activeSession = connectionManager.session

    // The session is read once and checked to be current. A stale or missing session returns
    // without registering or reconnecting.
    if (activeSession != null && connectionManager.isCurrent(activeSession)) {
        val registerInvocation =
            registerMachineAllTime(machineForTempConnection, expectedSession = activeSession)
        try {
            // A null invocation is thrown so it goes through the same catch path as a failed
            // registration.
            if (registerInvocation == null) {
                throw IllegalStateException("registerMachineAllTime returned null in pairing flow")
            }
            // Waits for the registration result with an 8000 ms limit. Any exception it throws is
            // handled by the catch below.
            registerInvocation.await(8_000L)
            // The session can be replaced while waiting. A stale acknowledgement records nothing
            // and starts no loops.
            if (!connectionManager.isCurrent(activeSession)) {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.pairingRegistration.ack.stale generation=%s proxyId=%s",
                        activeSession.generation,
                        activeSession.proxyId
                    )
                }
                return
            }
            // The proxy id and a monotonic elapsedRealtime timestamp are recorded only for an
            // acknowledged registration on the current session.
            lastPostRegistrationProxyId.set(activeSession.proxyId)
            lastAndroidGroupRegistrationAtMs.set(SystemClock.elapsedRealtime())
            ensurePingLoop(activeSession, reason = "pairing-registration-success")
            Timber.tag("SignalRService")
                .i("registerMachineAllTime succeeded in pairing flow -> switching RecoveryMode to REGISTERED")
            setRecoveryMode(SignalRService.RecoveryMode.REGISTERED, reason = "pairing flow registerMachineAllTime success")
            startConnectionStateCollector()
            // The network observer starts only when no collector job is active, which avoids a
            // second collector.
            if (networkCollectorJob?.isActive != true) {
                observeNetworkConnectivity(connectivityObserver)
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("SignalRService").e(e, "registerMachineAllTime failed")
            // Reconnect is scheduled only while this session is still current. A failure on a
            // replaced session is just logged.
            if (connectionManager.isCurrent(activeSession)) {
                scheduleReconnect(reason = "register-temporary-handlers-result-error")
            }
            return
        }
    } else {
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("SignalRService.pairingRegistration.skip.staleSession")
        }
        return
    }

    // The stored access token is read back from preferences and passed on as the bearer token.
    val storedToken = SharedPreferencesManager.getValue("token")
    // Reads back the address saved after reconciliation, so the web client gets the local address.
    val physicalAddr = SharedPreferencesManager.getValue("physicalAddress")

    // Launched in the service scope, so this function does not wait for the web-client
    // notification.
    scope.launch {
        notifyWebClientWithBearer(this@registerTemporaryHandlersFlow, physicalAddr, storedToken)
    }

    // Reached only on the fully successful path, after registration and the notification launch.
    startTimerServiceIfNeeded()
}
