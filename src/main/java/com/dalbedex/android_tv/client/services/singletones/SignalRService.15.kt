package com.dalbedex.android_tv.client.services.singletones

import android.content.Context
import android.os.SystemClock
import com.google.gson.Gson
import com.dalbedex.android_tv.client.enumerations.ScreenContentMode
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.models.machineModel.Machine
import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.client.services.singletones.monitorManager.MonitorManager
import com.dalbedex.android_tv.client.services.singletones.playlistManager.PlaylistItemsManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.services.singletones.timerService.TimerManager
import com.dalbedex.android_tv.common.GlobalProperties
import com.dalbedex.android_tv.common.SnapshotHolder
import com.dalbedex.android_tv.common.UserProperties
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ClientScreen
import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ScreenFramesContainer
import com.dalbedex.android_tv.utils.deviceHelper.DeviceHelper
import com.microsoft.appcenter.crashes.Crashes
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import microsoft.aspnet.signalr.client.ConnectionState
import timber.log.Timber

class SignalRService(
    private val context: Context
) {

    companion object {
        private const val TAG = "SignalRService"

        private const val LOG_PREFIX = "SIGNALR_RECOVERY"
    }

    private val fileLoader = FileLoader()
    private val connectionManager = ConnectionManager()
    private var serviceJob: CompletableJob = SupervisorJob()
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.IO + serviceJob)
    private val recoveryMode = MutableStateFlow(RecoveryMode.NONE)
    private val lastPostRegistrationProxyId = AtomicInteger()
    private val lastInboundSignalAtElapsedMs = AtomicLong()

    // Set while a recovery check runs so that concurrent triggers are coalesced.
    private val recoveryCheckInProgress = AtomicBoolean(false)
    private val reconnecting = AtomicBoolean(false)

    /**
     * The notification object may be null if building it failed; it is serialized and passed to
     * the timer service as it is.
     */
    internal fun startTimerServiceIfNeeded() {
        Timber.tag(TAG).i("startTimerServiceIfNeeded()")

        val notificationObject = getNotificationObject()
        TimerManager.startService(
            MawiOriginApp.appContext,
            Gson().toJson(notificationObject)
        )
    }

    private fun saveData(monitor: Monitor, machine: Machine) {
        MonitorManager.saveMonitorData(monitor)
        MachineManager.saveMachineData(machine)
    }

    fun getNotificationObject(): ScreenFramesContainer? {
        Timber.tag(TAG).i("getNotificationObject() called. Current monitor title = ${DeviceHelper.getTvMonitorTitle()}")

        var result: ScreenFramesContainer? = null

        try {
            // An empty stored monitor id is treated as missing and a new one is built.
            val monitorId = MonitorManager.getMonitorId().takeIf { it.isNotEmpty() }
                ?: MonitorManager.buildNewMonitorId()

            val playlistItemsData = PlaylistItemsManager.getPlaylistItemsData()
            val assignedPlaylist = PlaylistItemsManager.getAssignedPlaylistsData()
            val currentItem = playlistItemsData?.firstOrNull()
            val playingPlaylistIdFromItems = currentItem?.playlistId
            // The first playlist item decides the playing playlist; the assigned playlist is the
            // fallback when there are no items or the item has no playlist id.
            val playingPlaylistId = playingPlaylistIdFromItems ?: assignedPlaylist?.id

            val playlistSummary = playlistItemsData?.map { item ->
                "${item.id}:${item.playlistId}:${item.playlistItemTitle}"
            }

            val currentClientScreen: ClientScreen = ClientScreen(
                screenID = monitorId,
                checkStatus = 1,
                monitorTitle = DeviceHelper.getTvMonitorTitle(),
                isScreenConnected = true,
                itemHasError = false,
                screenContentStatus = fileLoader.reportedContentStatus(ScreenContentStatus.Waiting),
                screenContentMode = ScreenContentMode.None,
                currentScreenImageBase64 = SnapshotHolder.lastImage,
                canManageSnapshot = true,
                commandHeader = null,
                playingPlaylistId = playingPlaylistId,
                browserVersion = null,
                blobUrl = null,
                textBlobUrl = null,
                deviceModule = "Example Player",
                playerBuild = null,
                Timecode = "00:00:00"
            )

            // The screen list is persisted and published globally before the container is built,
            // so both hold the same single screen.
            saveClientScreens(listOf(currentClientScreen))

            result = ScreenFramesContainer(
                clientScreens = listOf(currentClientScreen),
                ipID = SharedPreferencesManager.getValue("physicalAddress"),
                locationName = SharedPreferencesManager.getValue("locationName")
            )
        } catch (ex: Exception) {
            Crashes.trackError(ex)
            Timber.e("Some error while getting screen notification object%s", ex.localizedMessage)
        }

        return result
    }

    private fun saveClientScreens(clientScreens: List<ClientScreen>) {
        val clientScreensJson = Gson().toJson(clientScreens)
        updatePreference("ClientScreens", clientScreensJson)
        GlobalProperties.clientScreens = clientScreens
    }

    private fun saveUserData(userName: String?, locationName: String?, privateKey: String?) {
        // toString() on a null argument stores the text "null", not an empty value.
        updatePreference("userName", userName.toString())
        updatePreference("locationName", locationName.toString())
        updatePreference("privateKey", privateKey.toString())

        UserProperties.setUserName(userName)
        UserProperties.setLocationName(locationName)
        UserProperties.setPrivateKey(privateKey)
    }

    private enum class RecoveryMode {
        NONE,
        PAIRING,
        REGISTERED
    }

    fun requestRecoveryCheck(reason: String) {
        // Runs before the state is read, so a persisted token can lift the mode from NONE to
        // REGISTERED and let this same check probe or reconnect.
        restorePersistedRecoveryModeIfNeeded(reason)

        val initialSession = connectionManager.session
        val initialNow = SystemClock.elapsedRealtime()
        // Age of the last inbound signal at trigger time, measured on the elapsed-realtime clock
        // so wall-clock changes do not affect it; used only for the diagnostic log.
        val initialInboundAgeMs = elapsedAgeMs(lastInboundSignalAtElapsedMs.get(), initialNow)

        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "$LOG_PREFIX trigger reason=$reason mode=${recoveryMode.value} state=${connectionManager.state.value} generation=${initialSession?.generation} proxyId=${initialSession?.proxyId} inboundAgeMs=$initialInboundAgeMs reconnecting=${reconnecting.get()}"
            )
        }

        // Once the service job is no longer active, launching into the scope would do nothing, so
        // the trigger returns before taking the in-progress flag.
        if (!serviceJob.isActive) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i("$LOG_PREFIX trigger_ignored_inactive_scope reason=$reason")
            }
            return
        }
        // Only the caller that flips the flag from false to true launches a check; triggers
        // arriving while one is running are dropped, not queued.
        if (!recoveryCheckInProgress.compareAndSet(false, true)) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i("$LOG_PREFIX trigger_coalesced reason=$reason")
            }
            return
        }

        val recoveryJob = scope.launch(Dispatchers.IO + CoroutineName("SignalR-recovery-check")) {
            try {
                when (connectionManager.state.value) {
                    ConnectionState.Connected -> {
                        val session = connectionManager.session
                        // A Connected state with no session, or with one that is no longer
                        // current, cannot be probed, so the connection is recreated and
                        // registration reset.
                        if (session == null || !connectionManager.isCurrent(session)) {
                            TestLog.w("$LOG_PREFIX connected_without_current_session reason=$reason")
                            scheduleReconnect("recovery-check-no-current-session-$reason", forceRecreate = true, resetRegistration = true)
                            return@launch
                        }

                        // Probing is only done once registered; in NONE or PAIRING a connected
                        // session is left as it is.
                        if (recoveryMode.value != RecoveryMode.REGISTERED) {
                            if (TestLog.verboseDiagnosticsEnabled) {
                                Timber.tag("TestTag").i("$LOG_PREFIX probe_skipped_not_registered reason=$reason mode=${recoveryMode.value}")
                            }
                            return@launch
                        }

                        // Post-registration is tied to the proxy id it ran for; a new proxy id on
                        // the current session means it has to be forced again before any health
                        // probe.
                        if (lastPostRegistrationProxyId.get() != session.proxyId) {
                            TestLog.w("$LOG_PREFIX registration_missing reason=$reason generation=${session.generation} proxyId=${session.proxyId}")
                            performPostRegistrationIfNeeded(force = true)
                            return@launch
                        }

                        // The ping loop is only ensured after the inbound probe reports the
                        // session healthy.
                        val healthy = runInboundHealthProbe(session, "recovery-$reason")
                        if (healthy) {
                            ensurePingLoop(session, "recovery-$reason")
                        }
                    }

                    ConnectionState.Disconnected, ConnectionState.Reconnecting -> {
                        // With mode NONE there is nothing to restore, so a disconnected or
                        // reconnecting client is left alone; any other mode forces a fresh
                        // connection.
                        if (recoveryMode.value != RecoveryMode.NONE) {
                            scheduleReconnect("recovery-check-$reason-${connectionManager.state.value}", forceRecreate = true, resetRegistration = true)
                        }
                    }

                    // While connecting, the check only logs and waits for a later trigger.
                    ConnectionState.Connecting -> {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i("$LOG_PREFIX connecting_wait reason=$reason")
                        }
                    }
                }
            } finally {
                // Cleared in finally so that every exit from the check, including the early
                // returns and a thrown exception, releases the flag for the next trigger.
                recoveryCheckInProgress.set(false)
            }
        }

        // Also clears the flag if the job is cancelled before its body starts, where the finally
        // block never runs; without this a cancelled check would leave every later trigger
        // coalesced away.
        recoveryJob.invokeOnCompletion {
            recoveryCheckInProgress.set(false)
        }
    }

    private fun restorePersistedRecoveryModeIfNeeded(reason: String) {
        // Only fills in a mode when none is set, so a mode already reached in this process is
        // never overwritten.
        if (recoveryMode.value != RecoveryMode.NONE) return

        // Any failure reading the preference counts as no token.
        val hasToken = runCatching {
            SharedPreferencesManager.getValue("token").isNotBlank()
        }.getOrDefault(false)

        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("$LOG_PREFIX restore_mode_check reason=$reason tokenPresent=$hasToken")
        }

        if (hasToken) {
            setRecoveryMode(RecoveryMode.REGISTERED, "restored persisted registered state for $reason")
        }
    }

}
