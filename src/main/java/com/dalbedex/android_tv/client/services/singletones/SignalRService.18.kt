package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.health.InboundProbeTracker
import com.dalbedex.android_tv.client.services.singletones.health.SuspendGapDetector
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.domain.repository.AppPages
import com.dalbedex.android_tv.domain.schedule.ScheduleSnapshotSyncTrigger
import com.dalbedex.android_tv.observers.DeviceIdentificationDetailsEvent
import com.dalbedex.android_tv.realTimeInteraction.localDataModels.LocalData
import java.net.URLEncoder
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class SignalRService {

    companion object {
        private const val TAG: String = "SignalRService"
    }

    private val connectionManager: ConnectionManager

    private var serviceJob: CompletableJob
    private val dispatcher: CoroutineDispatcher
    private val coroutineExceptionHandler: CoroutineExceptionHandler

    private var scope: CoroutineScope

    private enum class RecoveryMode {
        NONE,
        PAIRING,
        REGISTERED,
    }

    private val scheduleSnapshotSyncRequester: (String) -> Unit

    // Handler registration guards, cleared whenever the connection runtime is reset
    private val temporaryHandlersRegistered: AtomicBoolean
    private val registeredHandlersRegistered: AtomicBoolean

    private var connectivityObservationStarted: AtomicBoolean

    private val temporaryRegistrationInProgress: AtomicBoolean
    private val temporaryRegistrationRunId: AtomicInteger

    private val lastTemporaryRegistrationProxyId: AtomicInteger

    // Post-registration state, guarded by [postRegistrationJobLock]
    private val postRegistrationInProgress: AtomicBoolean
    private val postRegistrationRunId: AtomicInteger
    private val lastPostRegistrationProxyId: AtomicInteger

    private val androidGroupRefreshInProgress: AtomicBoolean

    private val lastSuccessfulPingAtMs: AtomicLong

    private val lastInboundSignalAtElapsedMs: AtomicLong

    private val inboundProbeTracker: InboundProbeTracker

    private val suspendGapDetector: SuspendGapDetector

    private val recoveryCheckInProgress: AtomicBoolean

    private val stateCollectorProxyId: AtomicInteger

    // Proxy ids for which handlers were last registered; -1 means none
    private val lastHandlersRegisteredProxyId: AtomicInteger
    private val lastTemporaryHandlersRegisteredProxyId: AtomicInteger

    // Ping loop state, guarded by [pingLoopLock]
    private var pingJob: Job? = null
    private val pingGeneration: AtomicInteger
    private val pingProxyId: AtomicInteger

    // Bumped on every reset so earlier ping loop runs become stale
    private val pingLoopRunId: AtomicInteger

    private val pingLoopLock: Any

    private var androidGroupRefreshJob: Job? = null

    private val androidGroupRefreshRunId: AtomicInteger

    private val lastAndroidGroupRegistrationAtMs: AtomicLong

    private var stateCollectorJob: Job? = null

    private var networkCollectorJob: Job? = null

    private var postRegistrationJob: Job? = null

    private val postRegistrationJobLock: Any

    /**
     * Sends the device's physical address and the current time to the server.
     */
    private suspend fun sendLocalDataAsync(ctxId: String): Unit {
        Timber.v("sendLocalDataAsync() called with: ctxId = $ctxId")

        // lastUpdated uses the device's local time with no zone attached.
        val localData = LocalData().apply {
            physicalAddress = SharedPreferencesManager.getValue("physicalAddress")
            lastUpdated = LocalDateTime.now()
        }
        ServerInteractionProvider.sendLocalDataAsync(localData, ctxId)
    }

    private fun showIdentificationDialog() {
        // A missing preference parses as false via toBoolean(), so the dialog is shown unless the
        // flag is exactly "true" (case-insensitive).
        val isVisible = SharedPreferencesManager.getValue("isDeviceDetailsDialogVisible").toBoolean()
        if (!isVisible) {
            EventBus.getDefault().post(
                DeviceIdentificationDetailsEvent(
                    true,
                    AppPages.Unknown
                )
            )
            updatePreference("isSplashEnabled", true)
        }
    }

    private fun hideNotificationDialog() {
        EventBus.getDefault().post(
            DeviceIdentificationDetailsEvent(
                false,
                AppPages.Unknown
            )
        )
        updatePreference("isSplashEnabled", false)
    }

    /*region Preference mutation*/
    private fun updatePreference(key: String, value: Boolean) {
        // Preference writes are launched in the service scope, so they are dropped if the scope is
        // cancelled before they run.
        scope.launch {
            updatePreferenceSuspend(key, value)
        }
    }

    private fun updatePreference(key: String, value: String) {
        scope.launch {
            updatePreferenceSuspend(key, value)
        }
    }

    private fun updatePreferenceAsync(action: () -> Unit) {
        scope.launch {
            updatePreferenceAsyncSuspend(action)
        }
    }
    /*endregion Preference mutation*/

    /**
     * Closes the SignalR connection and cancels the service scope.
     */
    fun stop() {
        Timber.tag(TAG).i("SignalRService.stop() called")

        // Unregistering first stops schedule snapshot sync requests from reaching a service that
        // is shutting down.
        ScheduleSnapshotSyncTrigger.unregister(scheduleSnapshotSyncRequester)

        try {
            // Closing comes before cancelling the scope so the reset steps still run while
            // coroutines in the scope are alive; each step is wrapped so one failure does not skip
            // the other.
            signalRConnectionClose()
        } catch (ex: Exception) {
            Timber.tag(TAG).w(ex, "Error while closing SignalR connection during stop()")
        }

        try {
            scope.cancel("SignalRService is stopped")
        } catch (ex: Exception) {
            Timber.tag(TAG).e(ex, "Error cancelling SignalRService scope")
        }
    }

    /**
     * Cancels the current scope and its jobs and creates a fresh one.
     */
    private fun recreateScope() {
        Timber.tag(TAG).i("SignalRService.recreateScope()")

        // The run ids are bumped before the job is cancelled, so a post-registration or
        // temporary-registration run that is already past its cancellation point sees a changed id
        // and treats itself as stale instead of writing results.
        synchronized(postRegistrationJobLock) {
            // Mark old post-registration runs stale before cancelling the scope.
            postRegistrationRunId.incrementAndGet()
            temporaryRegistrationRunId.incrementAndGet()

            postRegistrationJob?.cancel()
            postRegistrationJob = null
            postRegistrationInProgress.set(false)
            temporaryRegistrationInProgress.set(false)
        }

        // Invalidate any running Android-group refresh.
        androidGroupRefreshRunId.incrementAndGet()
        androidGroupRefreshJob?.cancel()
        androidGroupRefreshJob = null
        androidGroupRefreshInProgress.set(false)

        try {
            scope.cancel("Recreating SignalRService scope")
        } catch (ex: Exception) {
            // A failed cancel should not prevent rebuilding the scope.
            Timber.tag(TAG).w(ex, "recreateScope: cancel() failed")
        }

        // Reset collector markers so collection can start again in the new scope
        stateCollectorJob = null
        networkCollectorJob = null
        connectivityObservationStarted.set(false)

        // Reset ping-loop state together with the scope
        synchronized(pingLoopLock) {
            // Bumping the run id first makes any ping loop from the old scope stale even if it is
            // still finishing; the job itself is not cancelled here because cancelling the scope
            // below already covers it.
            pingLoopRunId.incrementAndGet()
            pingJob = null
            // -1 marks "no ping loop yet", so the next start for any generation or proxy id is
            // never mistaken for a duplicate.
            pingGeneration.set(-1)
            pingProxyId.set(-1)
            inboundProbeTracker.reset()
            suspendGapDetector.reset()
        }
        recoveryCheckInProgress.set(false)

        // A cancelled CoroutineScope cannot launch new coroutines, so a new SupervisorJob and
        // scope are built; SupervisorJob keeps one failing child from cancelling the rest.
        serviceJob = SupervisorJob()
        scope = CoroutineScope(serviceJob + dispatcher + coroutineExceptionHandler + CoroutineName("SignalRService"))
    }

    /**
     * Cancels the connection-scoped jobs and clears the per-connection markers and proxy ids.
     */
    private fun resetConnectionRuntimeMarkers(reason: String) {
        Timber.tag(TAG).i("resetConnectionRuntimeMarkers(): reason=%s", reason)

        synchronized(postRegistrationJobLock) {
            postRegistrationRunId.incrementAndGet()
            temporaryRegistrationRunId.incrementAndGet()

            postRegistrationJob?.cancel()
            postRegistrationJob = null
            postRegistrationInProgress.set(false)
            temporaryRegistrationInProgress.set(false)
        }

        // Cancel the ping job and clear its state under pingLoopLock
        synchronized(pingLoopLock) {
            pingLoopRunId.incrementAndGet()
            pingJob?.cancel()
            pingJob = null
            pingGeneration.set(-1)
            pingProxyId.set(-1)
            // Clear the inbound markers so the next connection starts without old observations
            lastSuccessfulPingAtMs.set(0L)
            lastInboundSignalAtElapsedMs.set(0L)
            inboundProbeTracker.reset()
            suspendGapDetector.reset()
        }

        stateCollectorJob?.cancel()
        stateCollectorJob = null
        stateCollectorProxyId.set(-1)

        androidGroupRefreshRunId.incrementAndGet()
        androidGroupRefreshJob?.cancel()
        androidGroupRefreshJob = null
        androidGroupRefreshInProgress.set(false)

        temporaryHandlersRegistered.set(false)

        registeredHandlersRegistered.set(false)

        // The proxy-id guards are cleared together with the boolean guards.
        lastTemporaryHandlersRegisteredProxyId.set(-1)
        lastHandlersRegisteredProxyId.set(-1)
        lastTemporaryRegistrationProxyId.set(-1)
        lastPostRegistrationProxyId.set(-1)
        // Zero lets the next Android-group registration run at once rather than waiting out any
        // interval measured from the old connection.
        lastAndroidGroupRegistrationAtMs.set(0L)
    }

    /**
     * Disconnects, stops the reconnection loop and resets the connection runtime state.
     */
    private fun signalRConnectionClose() {
        Timber.tag(TAG).i("SignalR connection closed")

        // Step 1: disconnect
        try {
            connectionManager.disconnect()
        } catch (ex: Exception) {
            Timber.tag(TAG).w(ex, "Error while disconnecting connectionManager during close")
        }

        // Step 2: cancel the reconnection loop
        cancelReconnectionLoop()

        // Step 3: reset the connection runtime markers
        resetConnectionRuntimeMarkers("signalRConnectionClose")

        // The network collector is stopped only on a full close; a plain runtime reset keeps
        // connectivity observation running.
        networkCollectorJob?.cancel()
        networkCollectorJob = null
        connectivityObservationStarted.set(false)
    }

    /**
     * The token is URL-encoded so characters such as '&', '=' or '+' cannot break the query; with
     * one entry the result has no '&', e.g. "a b" gives "access_token=a+b".
     */
    private fun buildAccessTokenQuery(accessToken: String): String {
        val params = mapOf("access_token" to accessToken)

        return params.entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
    }
}
