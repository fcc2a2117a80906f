/*
 * Keeps one SignalR hub connection for the device. It connects, attaches the hub event handlers,
 * registers the machine with the server, checks the link's health and reconnects when the link
 * drops. The recovery mode chooses the path. PAIRING attaches only the ConnectAndroidDevice
 * handler and sends a machine built from the pairing code. REGISTERED attaches the full handler
 * set, syncs the machine and its schedules with the server, invokes RegisterToAndroidGroup and
 * then keeps a ping loop running. Every inbound handler and every background step is bound to a
 * ConnectionSession and checks connectionManager.isCurrent again, so work that belongs to a
 * replaced proxy is dropped. State shared between coroutines lives in atomics, in run-id counters
 * that mark older runs stale, and behind a few locks. A caller starts the service with init() or
 * reconnectAndStartSignalRService() and ends it with stop().
 */
package com.dalbedex.android_tv.client.services.singletones

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.dalbedex.android_tv.JSONActions
import com.dalbedex.android_tv.client.commandPackageEntities.ChangeScreenCommandPackage
import com.dalbedex.android_tv.client.commandPackageEntities.PlayerActionsCommandPackage
import com.dalbedex.android_tv.client.commandPackageEntities.ScheduleActionsCommandPackage
import com.dalbedex.android_tv.client.enumerations.PlaybackSource
import com.dalbedex.android_tv.client.enumerations.ScheduleActionType
import com.dalbedex.android_tv.client.enumerations.ScreenContentMode
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.enumerations.TimerAction
import com.dalbedex.android_tv.client.helpers.BaseGatewayUriBuilderHelper
import com.dalbedex.android_tv.client.models.MachineSchedule
import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.models.UpdateMonitorProfileModelFactory
import com.dalbedex.android_tv.client.models.UpdateScreenImageResolution
import com.dalbedex.android_tv.client.models.clientModel.ClientData
import com.dalbedex.android_tv.client.models.machineModel.Machine
import com.dalbedex.android_tv.client.models.toScheduleData
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaylistSnapshotComparator
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitPlaylistPolicy
import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper
import com.dalbedex.android_tv.client.services.ConnectivityObserver
import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.SyncService
import com.dalbedex.android_tv.client.services.singletones.connectionManager.CancellableSignalRInvocation
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionSession
import com.dalbedex.android_tv.client.services.singletones.health.InboundProbeTracker
import com.dalbedex.android_tv.client.services.singletones.health.PongResult
import com.dalbedex.android_tv.client.services.singletones.health.SuspendGapDetector
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.client.services.singletones.monitorManager.MonitorManager
import com.dalbedex.android_tv.client.services.singletones.playlistManager.PlaylistItemsManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.services.singletones.timerService.TimerManager
import com.dalbedex.android_tv.client.services.singletones.timerService.TimerSchedulerService
import com.dalbedex.android_tv.client.services.timerDispatcher.TimerEvent
import com.dalbedex.android_tv.client.services.timerDispatcher.TimerEventDispatcher
import com.dalbedex.android_tv.client.viewModels.machineViewModel.MachineSynchPackage
import com.dalbedex.android_tv.client.walls.helpers.PhysicalAddressHelper
import com.dalbedex.android_tv.common.ConnectionProperties
import com.dalbedex.android_tv.common.GlobalProperties
import com.dalbedex.android_tv.common.SignalRApiConstants
import com.dalbedex.android_tv.common.SnapshotHolder
import com.dalbedex.android_tv.common.user.UserProperties
import com.dalbedex.android_tv.data.api.RestApiRepository
import com.dalbedex.android_tv.data.machine_actions.MachineActionsPlanner
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.domain.playback.PlaybackStateCoordinator
import com.dalbedex.android_tv.domain.repository.AppPages
import com.dalbedex.android_tv.domain.schedule.ScheduleSnapshotPlanner
import com.dalbedex.android_tv.domain.schedule.ScheduleSnapshotSyncTrigger
import com.dalbedex.android_tv.observers.DeviceIdentificationDetailsEvent
import com.dalbedex.android_tv.observers.ReconcilePlaylistPlaybackEvent
import com.dalbedex.android_tv.observers.UpdatePlaylistDataDynamicEvent
import com.dalbedex.android_tv.observers.UpdateTokenEvent
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.realTimeInteraction.localDataModels.LocalData
import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ClientScreen
import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ScreenFramesContainer
import com.dalbedex.android_tv.utils.deviceHelper.DeviceHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.microsoft.appcenter.crashes.Crashes
import java.io.File
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import microsoft.aspnet.signalr.client.ConnectionState
import microsoft.aspnet.signalr.client.hubs.HubProxy
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * The collaborators come from the constructor. connectionManager owns the proxy, the session and
 * the connection state. fileLoader prepares playlists and pulls their files. connectivityObserver
 * is the source that observeNetworkConnectivity collects. timerEventDispatcher receives
 * HandleTimer events. This class reads and writes most stored state through
 * SharedPreferencesManager.
 */
class SignalRService(
    private val fileLoader: FileLoader,
    private val machineActionsPlanner: MachineActionsPlanner,
    internal val connectionManager: ConnectionManager,
    internal val connectivityObserver: ConnectivityObserver,
    private val timerEventDispatcher: TimerEventDispatcher
) {

    /**
     * Sets which reconnect path is allowed. With NONE, onDisconnectedState returns false, so a
     * disconnect is never reconnected. PAIRING reruns the pairing flow once connected. REGISTERED
     * runs the full handler and post-registration flow, and is also chosen whenever a token is
     * stored.
     */
    enum class RecoveryMode {
        NONE,
        PAIRING,
        REGISTERED
    }

    // Coroutine scope
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * This is a SupervisorJob, so one failing child coroutine does not cancel the others.
     * recreateScope replaces it with a fresh job. stop() cancels it, after which
     * requestRecoveryCheck sees isActive false and ignores triggers.
     */
    private var serviceJob: CompletableJob = SupervisorJob()
    private val coroutineExceptionHandler =
        CoroutineExceptionHandler { context, throwable -> // log as error
            Timber.tag("Request.Exception").e(throwable, "ON signalRService: %s", context[CoroutineName])
            // The failure is logged under "Request.Exception" and handled here, so it does not
            // propagate as an uncaught exception.
        }

    /**
     * The scope is a var because recreateScope swaps in a new one, and the coroutines launched
     * into the old scope are cancelled with it. Launches use Dispatchers.IO unless they pass their
     * own dispatcher. Exceptions go to the handler above instead of crashing the process.
     */
    internal var scope = CoroutineScope(serviceJob + dispatcher + coroutineExceptionHandler + CoroutineName("SignalRService"))
    private val scheduleSnapshotSyncMutex = Mutex()
    /**
     * Starts as true so that the first debounced sync request always fetches. Each request sets
     * it, and the sync loop clears it with getAndSet to decide whether another pass is needed.
     */
    private val scheduleSnapshotDirty = AtomicBoolean(true)
    /**
     * Holds the elapsedRealtime of the last sync request. A value of 0 means no request yet, which
     * makes the periodic check fire at once. A failed sync writes a back-dated value here so that
     * the next periodic request comes sooner.
     */
    private val lastScheduleSnapshotRequestAtMs = AtomicLong(0L)
    private val lastScheduleSnapshotSuccessAtMs = AtomicLong(0L)
    /**
     * Kept in a field so that stop() can unregister the same function instance it registered.
     */
    private val scheduleSnapshotSyncRequester: (String) -> Unit = { reason ->
        requestScheduleSnapshotSync(reason)
    }

    /**
     * Every field the requester touches is declared above this block: the dirty flag, both
     * timestamps, the mutex and the scope. So a trigger arriving during construction already finds
     * them initialised.
     */
    init {
        ScheduleSnapshotSyncTrigger.register(scheduleSnapshotSyncRequester)
    }

    // recoveryMode defines which reconnect flow is allowed; it is changed through setRecoveryMode().
    private val recoveryMode = MutableStateFlow(RecoveryMode.NONE)
    /**
     * Guards performTemporaryRegistrationWork so that only one invocation runs at a time. Only the
     * run whose id still matches temporaryRegistrationRunId clears it, in its finally block.
     */
    private val temporaryRegistrationInProgress = AtomicBoolean(false)
    /**
     * Holds the proxy id that last finished temporary registration. -1 means the next non-forced
     * call sends again. registerMachine and the marker reset both clear it.
     */
    private val lastTemporaryRegistrationProxyId = AtomicInteger(-1)
    private val postRegistrationInProgress = AtomicBoolean(false)
    /**
     * Increased for each post-registration launch, and also by recreateScope and
     * resetConnectionRuntimeMarkers. A running job that sees a value other than its own runId
     * stops at its next check, so a superseded run can never commit.
     */
    private val postRegistrationRunId = AtomicInteger(0)
    private val temporaryRegistrationRunId = AtomicInteger(0)
    /**
     * Lock for post-registration ownership. Taking the job, committing success, clearing ownership
     * on completion, and the apply step of syncMachineOnReconnect all happen under it.
     */
    private val postRegistrationJobLock = Any()
    /**
     * Holds the proxy id whose RegisterToAndroidGroup was acknowledged and committed. -1 means the
     * current connection is not confirmed. In that case, network-available, recovery checks and
     * group refreshes run post-registration again.
     */
    internal val lastPostRegistrationProxyId = AtomicInteger(-1)

    private var androidGroupRefreshJob: Job? = null
    private val androidGroupRefreshRunId = AtomicInteger(0)
    /**
     * elapsedRealtime of the last confirmed group registration. 0 lets the next refresh run
     * regardless of the 60-second throttle, and it is cleared whenever registration must be
     * redone.
     */
    internal val lastAndroidGroupRegistrationAtMs = AtomicLong(0L)
    private val androidGroupRefreshInProgress = AtomicBoolean(false)

    // Health tracking: last server pong and last inbound signal on the current connection.
    private val lastSuccessfulPingAtMs = AtomicLong(0L)
    /**
     * Stamped by recordCurrentInbound for every accepted inbound event. It is read only to compute
     * the ages that are logged when a probe fails or a recovery check runs.
     */
    private val lastInboundSignalAtElapsedMs = AtomicLong(0L)
    // Tracks inbound health probes of the current ping loop.
    private val inboundProbeTracker = InboundProbeTracker()
    /**
     * Serialises runInboundHealthProbe, so the ping loop and a recovery check never arm
     * overlapping probes for the tracker.
     */
    private val healthProbeMutex = Mutex()
    // Measures elapsed time between loop wake-ups (SystemClock.elapsedRealtime)
    // and reports a gap when the process was suspended between them.
    private val suspendGapDetector = SuspendGapDetector(SUSPEND_GAP_THRESHOLD_MS)
    // Set while a recovery check runs so that concurrent triggers are coalesced.
    private val recoveryCheckInProgress = AtomicBoolean(false)
    /**
     * Holds the proxy id the running state collector was started for. When the current id differs,
     * startConnectionStateCollector restarts the collector.
     */
    private val stateCollectorProxyId = AtomicInteger(-1)

    // Keep track of which proxy instance we've registered handlers for
    private val lastHandlersRegisteredProxyId = AtomicInteger(-1)
    /**
     * -1 means no temporary handler is attached for any proxy. It is cleared on disconnect, on
     * proxy change and on marker reset, so the next proxy gets its handlers again.
     */
    private val lastTemporaryHandlersRegisteredProxyId = AtomicInteger(-1)
    private val temporaryHandlersRegistered = AtomicBoolean(false)
    private val registeredHandlersRegistered = AtomicBoolean(false)

    // Ensure handler registration is atomic (prevents double or partial registration)
    private val handlersRegLock = Any()

    // Flag to prevent multiple supervisors
    internal val reconnecting = AtomicBoolean(false)
    /**
     * Set while reconnectAndStartSignalRService runs. A second call returns at once, and
     * onNetworkAvailable does nothing while it is set.
     */
    private val directRegisteredConnectInProgress = AtomicBoolean(false)
    /**
     * reconnectionJob and the reconnecting flag are read and changed together under this lock, so
     * two callers cannot both start a loop.
     */
    internal val reconnectLock = Any()
    /**
     * Increased for each reconnect launch and each cancel of an active loop. Each launch passes
     * its new value to startReconnectLoop as the run id.
     */
    internal val reconnectGeneration = AtomicInteger(0)
    internal var reconnectionJob: Job? = null

    // Background jobs
    // Health ping loop job; null when no loop is running.
    private var pingJob: Job? = null
    private var stateCollectorJob: Job? = null
    private var postRegistrationJob: Job? = null
    internal var networkCollectorJob: Job? = null

    // Per-event handler flags
    private val isReadServerMessageHandled = AtomicBoolean(false)
    /**
     * Each of these flags is a debounce. compareAndSet(false, true) admits one event, and a
     * coroutine clears the flag later (most after 500 ms), so duplicates inside that window are
     * logged and dropped.
     */
    private val isChangeScreenHandled = AtomicBoolean(false)
    private val isFetchLocalDataHandled = AtomicBoolean(false)
    private val isHandlePlaylistHandled = AtomicBoolean(false)
    private val isRenameLocationHandled = AtomicBoolean(false)
    private val isScreenRotationHandled = AtomicBoolean(false)
    private val isCategoryChangedHandled = AtomicBoolean(false)
    private val isAndroidModeChangeHandled = AtomicBoolean(false)
    private val isSetRefreshRateHandled = AtomicBoolean(false)
    private val isChangeScreenImageResolutionHandled = AtomicBoolean(false)
    private val isResetScreenImageResolutionHandled = AtomicBoolean(false)
    private val isSnapshotHandled = AtomicBoolean(false)
    private val isIdentifyScreensEnabled = AtomicBoolean(false)
    private val isIdentifyScreensDisabled = AtomicBoolean(false)
    private val isZoomChangedHandled = AtomicBoolean(false)
    private val isTokenUpdateHandled = AtomicBoolean(false)
    /**
     * Makes GetScheduleData replies run one at a time, so the blocking HTTP posts never overlap.
     */
    private val scheduleDataReplyMutex = Mutex()
    private val isLogoutHandled = AtomicBoolean(false)

    /**
     * getAndSet(true) lets only the first caller start network observation. recreateScope and
     * signalRConnectionClose clear it, so observation can start again later.
     */
    private var connectivityObservationStarted = AtomicBoolean(false)

    // Ping loop state
    private val pingGeneration = AtomicInteger(-1)
    /**
     * The generation and proxy id that the running ping loop belongs to. They are -1 when no loop
     * runs, and ensurePingLoop compares them to decide whether a live loop can be reused.
     */
    private val pingProxyId = AtomicInteger(-1)
    // Bumped on every reset so earlier ping loop runs become stale
    private val pingLoopRunId = AtomicInteger(0)
    /**
     * Guards pingJob and the ping markers, so the loop's own exit path and the reset paths do not
     * interleave.
     */
    private val pingLoopLock = Any()

    // Timer action handler flag
    private val isTimerActionHandled = AtomicBoolean(false)

    // Hub proxy used to invoke server methods
    private val proxy: HubProxy
        get() = requireNotNull(connectionManager.proxy) { "HubProxy accessed before initialization" }

    /**
     * Returns null when there is no session; most callers turn that into -1.
     */
    internal fun currentProxyId(): Int? = connectionManager.session?.proxyId

    /**
     * The gate for every inbound event. An event from a session that is no longer current is
     * logged and rejected with false. For the current session, it stamps the receive time and
     * computes the gap from the previous event, or -1 for the first event. For example, a previous
     * stamp of 5000 and a current one of 9000 give gapMs 4000.
     */
    private fun recordCurrentInbound(sourceSession: ConnectionSession, eventName: String): Boolean {
        val currentSession = connectionManager.session
        if (!connectionManager.isCurrent(sourceSession)) {
            TestLog.w(
                "SIGNALR_INBOUND stale event=$eventName " +
                "sourceGeneration=${sourceSession.generation} sourceProxy=${sourceSession.proxyId} " +
                "currentGeneration=${currentSession?.generation} currentProxy=${currentSession?.proxyId} " +
                "state=${connectionManager.state.value}"
            )
            return false
        }
        val now = SystemClock.elapsedRealtime()
        val previous = lastInboundSignalAtElapsedMs.getAndSet(now)
        val gapMs = if (previous > 0L) now - previous else -1L
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SIGNALR_INBOUND accept event=$eventName generation=${sourceSession.generation} " +
                "proxyId=${sourceSession.proxyId} gapMs=$gapMs"
            )
        }
        return true
    }

    /**
     * Runs handler only for events from the current session. The function is inline, so no lambda
     * object is allocated for each event.
     */
    private inline fun handleCurrentInbound(
        sourceSession: ConnectionSession,
        eventName: String,
        handler: () -> Unit
    ) {
        if (!recordCurrentInbound(sourceSession, eventName)) return
        handler()
    }

    /**
     * Runs [function] only while [session] is still the current connection; the other arguments
     * travel with the action for the log.
     */
    internal fun runSessionAction(
        session: ConnectionSession,
        function: () -> Unit,
        index: Int,
        savePositionAndPlaylistOnUnmount: Boolean,
        machine: Machine
    ) {
        // index, savePositionAndPlaylistOnUnmount and machine are only logged here. function takes
        // no arguments and runs only for the current session.
        if (!connectionManager.isCurrent(session)) {
            Timber.tag(TAG).w("runSessionAction: stale session, index=%s save=%s machine=%s", index, savePositionAndPlaylistOnUnmount, machine.physicalAddress)
            return
        }
        function()
    }

    /**
     * Rebuilds the scope first, which cancels every job from an earlier run. Then it starts
     * network observation and connects. It returns true only when connect succeeds and the state
     * is Connected after waiting up to 10 seconds. An exception from connect is logged and gives
     * false.
     */
    suspend fun init(): Boolean {
        Timber.tag(TAG).i("init() reconnecting=%s", reconnecting.get())

        // Avoid starting when a reconnect supervisor is running
        if (reconnecting.get()) {
            return false
        }
        // recreateScope also clears connectivityObservationStarted, so the check below always
        // starts a fresh network collector in the new scope.
        recreateScope()
        if (!connectivityObservationStarted.getAndSet(true)) {
            observeNetworkConnectivity(connectivityObserver)
        }
        // Make sure the correct URL is used from the start
        val (url, query) = determineConnectUrl()
        Timber.tag(TAG).v("SignalR init -> trying connect via url: $url (query present=${query != null})")
        try {
            // connect returning true does not mean the link is ready. The result below also
            // requires the state flow to show Connected.
            val ok = connectionManager.connect(url, query)
            Timber.tag(TAG).i("current proxy id=${currentProxyId()}")
            if (ok) {
                // Start observing connection state
                startConnectionStateCollector()
                // Block until connected or timeout (10s)
                waitForConnected(10_000)
            }
            // Succeed only if state is Connected
            return ok && connectionManager.state.value == ConnectionState.Connected
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "SignalR init error=${e.localizedMessage}")
            // Swallow and report failure
        }
        return false
    }

    /**
     * Switches to pairing mode and starts the pairing flow right away when connected;
     * otherwise the flow starts once the connection is established.
     */
    fun registerMachine() {
        Timber.tag(TAG).i("registerMachine() called")

        setRecoveryMode(
            RecoveryMode.PAIRING,
            reason = "registerMachine() called"
        )

        // Clearing this id lets the pairing flow send the pairing machine again, even on the proxy
        // that was already used.
        lastTemporaryRegistrationProxyId.set(-1)

        if (connectionManager.state.value == ConnectionState.Connected) {
            Timber.tag(TAG).i(
                "registerMachine(): already connected -> starting pairing flow immediately for proxyId=%s",
                currentProxyId()
            )
            // Forced, so the temporary registration is sent even if this proxy had already been
            // recorded.
            runPairingFlowForCurrentProxy(forceTemporaryRegistration = true)
        } else {
            Timber.tag(TAG).i("registerMachine(): not connected yet -> pairing flow will start from onConnectedState()")
        }
    }

    /**
     * Attaches the pairing-only ConnectAndroidDevice handler, once per proxy id. A quick check
     * outside handlersRegLock skips the common already-registered case. The same check inside the
     * lock stops two threads from both attaching. On failure both markers are cleared, so the next
     * connected state tries again.
     */
    fun registerTemporaryHandlers() {
        val sourceSession = connectionManager.session
        val proxyId = sourceSession?.proxyId ?: -1
        Timber.tag("SignalRService")
            .i("registerTemporaryHandlers called. proxyId=%s, lastTemporaryHandlersRegisteredProxyId=%s, temporaryHandlersRegistered=%s", proxyId, lastTemporaryHandlersRegisteredProxyId.get(), temporaryHandlersRegistered.get())

        // -1 means there is no session, so there is no proxy to attach to.
        if (proxyId == -1) {
            Timber.tag("SignalRService").w("registerTemporaryHandlers: invalid proxyId -> skipping")
            return
        }

        if (lastTemporaryHandlersRegisteredProxyId.get() == proxyId) {
            Timber.tag("SignalRService").i("registerTemporaryHandlers: already registered for proxyId=%s, skipping", proxyId)
            return
        }

        synchronized(handlersRegLock) {
            if (lastTemporaryHandlersRegisteredProxyId.get() == proxyId) {
                Timber.tag("SignalRService").i("registerTemporaryHandlers (post-lock): already registered for proxyId=%s, skipping", proxyId)
                return@synchronized
            }

            // The session may have been replaced while this thread waited for the lock, and a
            // stale proxy must not receive handlers.
            if (sourceSession == null || !connectionManager.isCurrent(sourceSession)) {
                Timber.tag("SignalRService").w("registerTemporaryHandlers: session is stale, cannot register handlers")
                return@synchronized
            }

            val proxy = sourceSession.proxy

            try {
                Timber.tag("SignalRService").i("registerTemporaryHandlers() attaching temporary handlers for proxyId=%s", proxyId)

                try {
                    // Removing the subscription first leaves only one subscription if this proxy
                    // had handlers before. A failure here is logged and attaching continues.
                    proxy.removeSubscription("ConnectAndroidDevice")
                    Timber.tag("SignalRService").i("registerTemporaryHandlers: removed previous CONNECT_ANDROID_DEVICE subscription for proxyId=%s", proxyId)
                } catch (ex: Exception) {
                    Timber.tag("SignalRService").w(ex, "registerTemporaryHandlers: removeSubscription(CONNECT_ANDROID_DEVICE) failed, continuing")
                }

                // The four class arguments tell the hub client how to deserialise the server's
                // arguments, so their order must match the lambda's parameters: three strings,
                // then a primitive int.
                proxy.on(
                    "ConnectAndroidDevice",
                    { userName: String, locationName: String, privateKey: String?, categoryId: Int ->
                        if (!recordCurrentInbound(sourceSession, "ConnectAndroidDevice")) return@on
                        Timber.tag("SignalRService").d(
                            "%s: userName=%s, locationName=%s, privateKeyPresent=%s, categoryId=%s, proxyId=%s",
                            "onEvent_ConnectAndroidDevice",
                            userName, locationName, !privateKey.isNullOrBlank(), categoryId, sourceSession.proxyId
                        )

                        saveUserData(userName, locationName, privateKey)
                        // The device's local physical address is used. When none is found, the
                        // Android ID is used instead, and the result is passed on as the new
                        // machine address.
                        var newMacAddress: String? = PhysicalAddressHelper.getLocalPhysicalAddress()
                        if (newMacAddress == null) {
                            newMacAddress = PhysicalAddressHelper.getAndroidID()
                        }
                        Timber.tag("SignalRService").d("newMacAddress=%s", newMacAddress)
                        // The rest of the pairing runs in a coroutine so the hub callback thread
                        // is not held. A null privateKey is passed on as an empty string.
                        scope.launch {
                            registerTemporaryHandlersFlow(
                                userName,
                                privateKey.orEmpty(),
                                newMacAddress,
                                locationName,
                                categoryId
                            )
                        }
                    },
                    String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType
                )

                // The markers are set only after on() returned. The catch clears them so that a
                // later call can try again.
                temporaryHandlersRegistered.set(true)
                lastTemporaryHandlersRegisteredProxyId.set(proxyId)
                Timber.tag("SignalRService").i("registerTemporaryHandlers: handlers attached successfully for proxyId=%s", proxyId)
            } catch (e: Exception) {
                Timber.tag("SignalRService").e(e, "registerTemporaryHandlers: failed to attach handlers for proxyId=%s", proxyId)
                temporaryHandlersRegistered.set(false)
                lastTemporaryHandlersRegisteredProxyId.set(-1)
            }
        }
    }

    /**
     * --- WHOLE HANDLERS REGISTRATION ---
     */

    fun registerRegisteredHandlers(): Boolean {
        // Attaches the full set of registered-mode handlers to the current session's proxy, once
        // per proxy id. It returns true when the handlers are attached or already were. It returns
        // false with no session, when the session goes stale before attaching, or when on()
        // throws; in that last case the markers are cleared so a retry attaches everything again.
        // Each handler is bound to sourceSession, so handleCurrentInbound drops events from a
        // replaced proxy.
        val session = connectionManager.session
        val proxyId = session?.proxyId ?: -1
        val sourceSession = session ?: run {
            Timber.tag("SignalRService").w("registerRegisteredHandlers: no active session, skipping")
            return false
        }
        // For the same proxy, a repeat call counts as success, unlike the temporary path. This
        // lets performPostRegistrationIfNeeded continue after runRegisteredFlowForCurrentProxy has
        // already attached the handlers.
        if (lastHandlersRegisteredProxyId.get() == proxyId) {
            Timber.tag("SignalRService").i("registerRegisteredHandlers: already registered for proxyId=$proxyId, skipping")
            return true
        }

        synchronized(handlersRegLock) {
            if (lastHandlersRegisteredProxyId.get() == proxyId) {
                Timber.tag("SignalRService").i("registerRegisteredHandlers: already registered for proxyId=$proxyId (post-lock), skipping")
                return true
            }
            try {
                if (!connectionManager.isCurrent(sourceSession)) {
                    Timber.tag("SignalRService").w(
                        "registerRegisteredHandlers: session became stale before attach. generation=%s, proxyId=%s",
                        sourceSession.generation, sourceSession.proxyId
                    )
                    return false
                }
                val proxy = sourceSession.proxy
                Timber.tag("SignalRService").i("registerRegisteredHandlers: registering SignalR handlers for proxyId=$proxyId")

                // --- remove old registered subscriptions to avoid duplicates ---
                try {
                    // Every subscription is removed before any on() call, so registering again on
                    // the same proxy does not leave two handlers for one event.
                    proxy.removeSubscription("ReadServerMessage")
                    proxy.removeSubscription("ChangeScreen")
                    proxy.removeSubscription("ScheduleUpdated")
                    proxy.removeSubscription("FetchLocalData")
                    proxy.removeSubscription("HandlePlaylist")
                    proxy.removeSubscription("RenameLocationAsync")
                    proxy.removeSubscription("RotateScreenAsync")
                    proxy.removeSubscription("CategoryChanged")
                    proxy.removeSubscription("ChangeAndroidModeAsync")
                    proxy.removeSubscription("SetRefreshRate")
                    proxy.removeSubscription("SetMachineSchedule")
                    proxy.removeSubscription("ChangeScreenImageResolution")
                    proxy.removeSubscription("ResetScreensImageResolution")
                    proxy.removeSubscription("ShowImageInSnapshot")
                    proxy.removeSubscription("EnableIdentifyScreens")
                    proxy.removeSubscription("DisableIdentifyScreens")
                    proxy.removeSubscription("ZoomChanged")
                    proxy.removeSubscription("UpdateToken")
                    proxy.removeSubscription("FetchMachineData")
                    proxy.removeSubscription("FetchScheduleData")
                    proxy.removeSubscription("ReloginDesktop")
                    proxy.removeSubscription("ConnectionAlive")
                    proxy.removeSubscription("HandleTimer")
                } catch (ex: Exception) {
                    Timber.tag("SignalRService").w(ex, "Error while off()ing previous handlers \u0432\u0402\u201d continuing to on()")
                }

                // The arguments are declared nullable for the hub client, and most handlers assert
                // them with !!. CategoryChanged, SetRefreshRate, SetMachineSchedule and
                // HandleTimer pass null on instead.
                proxy.on("ReadServerMessage", { ack: String? ->
                    handleCurrentInbound(sourceSession, "ReadServerMessage") { handleReadServerMessage(ack!!) }
                }, String::class.java)
                proxy.on("ChangeScreen", { cscp: ChangeScreenCommandPackage? ->
                    handleCurrentInbound(sourceSession, "ChangeScreen") { handleChangeScreen(cscp!!) }
                }, ChangeScreenCommandPackage::class.java)
                // Handled in SignalRServiceHandleScheduleUpdated.kt: TurnedOff applies at once, and every action
                // asks for the schedule snapshot sync, whose alarms start the schedules. The older
                // handleScheduleUpdated(sacp), which played a pushed schedule at once, is not called.
                proxy.on("ScheduleUpdated", { sacp: ScheduleActionsCommandPackage? ->
                    handleCurrentInbound(sourceSession, "ScheduleUpdated") {
                        // A scheduleActionType value that matches no ScheduleActionType entry
                        // gives null, and the launched coroutine then does nothing for that event.
                        val actionType = ScheduleActionType.entries.firstOrNull { it.value == sacp!!.scheduleActionType }
                        // The trigger name carries the action and the schedule id. For example,
                        // action TurnedOff on schedule 42 gives signalr-TurnedOff-schedule-42.
                        scope.launch { actionType?.let { handleScheduleUpdated(it, sacp!!, "signalr-${it.name}-schedule-${sacp.schedule.id}") } }
                    }
                }, ScheduleActionsCommandPackage::class.java)
                proxy.on("FetchLocalData", { ctxId: String? ->
                    handleCurrentInbound(sourceSession, "FetchLocalData") { handleFetchLocalData(ctxId!!) }
                }, String::class.java)

                proxy.on("HandlePlaylist", { c: PlayerActionsCommandPackage? ->
                    handleCurrentInbound(sourceSession, "HandlePlaylist") { handleHandlePlaylist(c!!) }
                }, PlayerActionsCommandPackage::class.java)

                proxy.on("RenameLocationAsync", { locationName: String? ->
                    handleCurrentInbound(sourceSession, "RenameLocationAsync") { handleRenameLocation(locationName!!) }
                }, String::class.java)

                proxy.on("RotateScreenAsync", { rotation: Int? ->
                    handleCurrentInbound(sourceSession, "RotateScreenAsync") { handleRotateScreen(rotation!!) }
                }, Int::class.javaPrimitiveType)
                proxy.on("CategoryChanged", { categoryId: Int? ->
                    handleCurrentInbound(sourceSession, "CategoryChanged") { handleCategoryChanged(categoryId) }
                }, Int::class.javaPrimitiveType)
                proxy.on("ChangeAndroidModeAsync", { mode: Int? ->
                    handleCurrentInbound(sourceSession, "ChangeAndroidModeAsync") { handleChangeAndroidMode(mode!!) }
                }, Int::class.javaPrimitiveType)
                // Of the four server arguments, only the second one, the refresh rate in
                // milliseconds, is used. The others are declared so that the argument count
                // matches.
                proxy.on("SetRefreshRate", { _: String?, refreshRateMillis: Int?, _: Int?, _: Int? ->
                    handleCurrentInbound(sourceSession, "SetRefreshRate") { handleSetRefreshRate(refreshRateMillis) }
                }, String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                proxy.on("SetMachineSchedule", { machineSchedule: MachineSchedule? ->
                    handleCurrentInbound(sourceSession, "SetMachineSchedule") { handleSetMachineSchedule(machineSchedule) }
                }, MachineSchedule::class.java)
                // The Boolean argument is received but not passed to the handler.
                proxy.on("ChangeScreenImageResolution", { resolution: UpdateScreenImageResolution?, _: Boolean? ->
                    handleCurrentInbound(sourceSession, "ChangeScreenImageResolution") { handleChangeScreenImageResolution(resolution!!) }
                }, UpdateScreenImageResolution::class.java, Boolean::class.javaPrimitiveType)
                proxy.on("ResetScreensImageResolution", { _: Array<String>? ->
                    handleCurrentInbound(sourceSession, "ResetScreensImageResolution") { handleResetScreenImageResolution() }
                }, Array<String>::class.java)
                proxy.on("ShowImageInSnapshot", { showImage: Boolean? ->
                    handleCurrentInbound(sourceSession, "ShowImageInSnapshot") { handleShowImageInSnapshot(showImage!!) }
                }, Boolean::class.javaPrimitiveType)
                proxy.on("EnableIdentifyScreens", { _: Array<String>?, _: Boolean? ->
                    handleCurrentInbound(sourceSession, "EnableIdentifyScreens") { handleEnableIdentifyScreens() }
                }, Array<String>::class.java, Boolean::class.javaPrimitiveType)
                // Events without arguments use the on() overload that takes no class types.
                proxy.on("DisableIdentifyScreens", {
                    handleCurrentInbound(sourceSession, "DisableIdentifyScreens") { handleDisableIdentifyScreens() }
                })
                proxy.on("ZoomChanged", { zoomType: Int? ->
                    handleCurrentInbound(sourceSession, "ZoomChanged") { handleZoomChanged(zoomType!!) }
                }, Int::class.javaPrimitiveType)
                proxy.on("UpdateToken", {
                    handleCurrentInbound(sourceSession, "UpdateToken") { handleUpdateToken() }
                })
                proxy.on("FetchMachineData", { ctx: String? ->
                    handleCurrentInbound(sourceSession, "FetchMachineData") { handleGetMachineData(ctx!!) }
                }, String::class.java)
                proxy.on("FetchScheduleData", { ctx: String? ->
                    handleCurrentInbound(sourceSession, "FetchScheduleData") { handleGetScheduleData(ctx!!) }
                }, String::class.java)
                proxy.on("ReloginDesktop", { ctx: String? ->
                    handleCurrentInbound(sourceSession, "ReloginDesktop") { handleLogout(ctx!!) }
                }, String::class.java)
                // ConnectionAlive carries the pong for a health probe. handlePong lets the probe
                // tracker match its payload against the armed probe.
                proxy.on("ConnectionAlive", { payload: String? ->
                    handleCurrentInbound(sourceSession, "ConnectionAlive") { handlePong(sourceSession, payload!!) }
                }, String::class.java)
                proxy.on("HandleTimer", { interval: String?, action: TimerAction? ->
                    handleCurrentInbound(sourceSession, "HandleTimer") { handleTimerAction(interval, action) }
                }, String::class.java, TimerAction::class.java)

                // mark flag
                lastHandlersRegisteredProxyId.set(proxyId)
                registeredHandlersRegistered.set(true)
                Timber.tag("SignalRService").i("registerRegisteredHandlers: completed for proxyId=$proxyId")
                return true
            } catch (e: Exception) {
                Timber.tag("SignalRService").e(e, "registerRegisteredHandlers failed for proxyId=$proxyId")
                // reset so next attempt can retry
                registeredHandlersRegistered.set(false)
                lastHandlersRegisteredProxyId.set(-1)
                return false
            }
        }
    }

    private fun resetReadServerMessageFlag() {
        isReadServerMessageHandled.set(false)
    }

    /**
     * Only logs the acknowledgement. The flag suppresses a duplicate for 500 ms.
     */
    private fun handleReadServerMessage(ack: String) {
        val shouldHandle = isReadServerMessageHandled.compareAndSet(false, true)

        if (shouldHandle) {
            Timber.tag("SignalRService").i("onEvent_ReadServerMessage $ack")
            scope.launch {
                delay(500)
                resetReadServerMessageFlag()
            }
        } else {
            Timber.tag("SignalRService").w("onEvent_ReadServerMessage: skipping! Event already handled")
        }
    }

    fun resetChangeScreenFlag() {
        isChangeScreenHandled.set(false)
    }

    // ---- Events ----
    private fun handleChangeScreen(cscp: ChangeScreenCommandPackage) {
        // The flag is set here and cleared 500 ms later by handleChangeScreenWork, so a repeated
        // change-screen event inside that window is logged and dropped.
        if (isChangeScreenHandled.compareAndSet(false, true)) {
            // A notify title that starts with this text marks a rename, so the cached screen
            // frames get the new title before anything else runs.
            if (cscp.notifyIconTitle.startsWith("Screen renamed to")) {
                updateScreenFramesOnRename(cscp)
            }

            // These are captured before this handler changes the assignment. The unassigned branch
            // uses them to delete the old playlist folder.
            val previousPlaylistTitle = PlaylistItemsManager.assignedPlaylistTitle
            val previousPlaylistId = PlaylistItemsManager.assignedPlaylistsData
                ?.playlistItems
                ?.firstOrNull()
                ?.playlistId

            Timber.tag("SignalRService").i("previousPlaylistId = $previousPlaylistId")

            val newPlaylistId = cscp.screen.assignedPlaylist?.id
            val playingSchedule = SharedPreferencesManager.getPlayingPlaylist()
            val scheduledPlaylistId = playingSchedule?.id

            // Assigned branch. It stores the new assignment, passes the playlist to the schedules
            // repository, refreshes the playing schedule when that schedule uses this same
            // playlist, and then prepares the playlist's files.
            if (cscp.screen.assignedPlaylist != null) {
                updatePlaylistData(cscp)
                val assignedPlaylist = cscp.screen.assignedPlaylist!!
                val playlistItemsSnapshot = assignedPlaylist.playlistItems
                val isSchedulePlaying = SharedPreferencesManager.getIsSchedulePlaying()

                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.handleChangeScreen assigned branch playlistId=" +
                            "$newPlaylistId itemCount=${playlistItemsSnapshot.size} isSchedulePlaying=$isSchedulePlaying",
                    )
                }

                UnitOfWork().schedulesRepository.updatePlaylistInSchedules(requireNotNull(cscp.screen.assignedPlaylist))

                // Refresh the playing schedule's playlist before the assigned playlist is prepared
                if (playlistItemsSnapshot.isNotEmpty()) {
                    // Saved through a launched coroutine, so the write may land after the lines
                    // below have run.
                    updatePreferenceAsync { SharedPreferencesManager.saveIsPlaylistAssigned(true) }

                    if (isSchedulePlaying) {
                        val assignedPlaylistForSchedule = cscp.screen.assignedPlaylist!!
                        val currentSchedule = getCurrentPlayingSchedule()

                        // Only a playing schedule with the same playlist id is refreshed. For
                        // example, schedule playlistId 7 with assigned playlist 7 is refreshed,
                        // while assigned playlist 8 leaves the schedule as it is.
                        if (currentSchedule != null && currentSchedule.playlistId == assignedPlaylistForSchedule.id) {
                            // The clone carries the new playlist. The refresh writes it only if
                            // something changed and, because it waits for the download, reconciles
                            // playback once the files are prepared.
                            val updatedSchedule = cloneScheduleWithPlaylist(currentSchedule, assignedPlaylistForSchedule)
                            refreshCurrentScheduleSnapshotIfChanged(
                                reason = "change-screen",
                                currentSchedule = currentSchedule,
                                updatedSchedule = updatedSchedule,
                                waitForPlaylistDownload = true,
                            )
                        }
                    }
                }

                prepareAssignedPlaylist(cscp.screen.assignedPlaylist!!)
            } else {
                // Unassigned branch. When a schedule, a manual start or a delayed start is
                // playing, the loader state and the playing playlist are kept, and only the
                // assignment is cleared.
                val keepPlaybackState = shouldKeepScheduleOrManualPlayback()
                if (!keepPlaybackState) {
                    fileLoader.resetState()
                }
                SharedPreferencesManager.saveIsPlaylistAssigned(false)
                SharedPreferencesManager.saveAssignedPlaylistId(null)
                SharedPreferencesManager.saveAssignedPlaylist(null)
                // An empty set keeps no owner under the "assigned" name, the same owner name that
                // prepareAssignedPlaylist uses.
                fileLoader.retainPreparationOwners("assigned", emptySet())
                if (!keepPlaybackState) {
                    SharedPreferencesManager.savePlayingPlaylist(null)
                    handleScreenStatusWhenScheduleNotPlaying()
                }
                // The old playlist's folder is deleted only when no stored schedule still refers
                // to that playlist.
                removeFolderIfPlaylistNotInSchedule(previousPlaylistId, previousPlaylistTitle)
                try {
                    // Reports the changed monitor profile. A failure is printed and does not stop
                    // the handler.
                    ServerInteractionProvider.updateMonitorProfile(UpdateMonitorProfileModelFactory.create())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Runs on its own coroutine, and the pull decision below does not wait for it.
            scope.launch { handleChangeScreenWork(cscp) }

            // Decides whether new files must be pulled. ASSIGNED_CHANGED applies when an assigned
            // playlist differs from the current one and no media files exist. Otherwise,
            // INCOMPLETE_PLAYLIST_DOWNLOAD applies when a playing schedule playlist is stored,
            // files are missing and the loader is idle. For example, assigned 5 and current 3 with
            // no files gives ASSIGNED_CHANGED. No assignment, schedule 9, no files and an idle
            // loader gives INCOMPLETE_PLAYLIST_DOWNLOAD.
            scope.launch {
                val assignedId = cscp.screen.assignedPlaylist?.id
                val scheduledId = SharedPreferencesManager.getPlayingPlaylist()?.id
                val hasMediaFiles = PlaylistItemsManager.doesPlaylistFilesExist()
                // The current id comes from the playing playlist, or from the preparation tracker
                // when nothing is playing.
                val currentPlaylistId =
                    getActivePlaylistPreview()?.id ?: fileLoader.getPreparationInputTracker().deriveCurrentPlaylistId()
                val reason = (NewPullReason.ASSIGNED_CHANGED to "assignedId=$assignedId,scheduleId=$scheduledId,currentPlaylistId=$currentPlaylistId").takeIf {
                    assignedId != null && assignedId != currentPlaylistId && !hasMediaFiles
                } ?: run {
                    if (
                        scheduledId != null &&
                        !hasMediaFiles &&
                        !fileLoader.isCurrentlyHandlingPlaylist()
                    ) {
                        NewPullReason.INCOMPLETE_PLAYLIST_DOWNLOAD to "scheduleId=$scheduledId,currentPlaylistId=$currentPlaylistId"
                    } else {
                        null
                    }
                }

                // A pull is not started while the loader is already downloading. The status is
                // reported only when the pull reports that handling is complete.
                if (reason != null && !fileLoader.isDownloading.get()) {
                    val (newPullReason, details) = reason
                    fileLoader.tryPullNewFiles(
                        newPullReason = newPullReason,
                        newPullDetails = details,
                    ) { handlingComplete ->
                        if (handlingComplete) sendPlayerOkStatus()
                    }
                } else {
                    // When no pull is made, existing files restart the playlist server from the
                    // last prepared seed. Any failure there is ignored, and the status is reported
                    // 500 ms later either way.
                    if (hasMediaFiles) {
                        try {
                            val seed = fileLoader.getLastPreparedSeed()
                            if (seed != null) {
                                PlaylistService.startPlaylistServer(
                                    seed = seed,
                                    triggerSource = "signalr change_screen recovery kickstart",
                                )
                            }
                        } catch (_: Exception) {
                        }
                    }
                    delay(500)
                    sendPlayerOkStatus()
                }
            }
        } else {
            Timber.tag("SignalRService").w("onEvent_ChangeScreen: skipping! Event already handled")
            TestLog.w("SignalRService.handleChangeScreen skipped by AtomicBoolean")
        }
    }

    // The playlist that is playing now, if any.
    private fun getActivePlaylistPreview(): Playlist? = SharedPreferencesManager.getPlayingPlaylist()

    // Reports the screen's status to the server at once instead of at the next TimerService round.
    private fun sendPlayerOkStatus() {
        // Nothing is sent when the notification object could not be built.
        val screenFrames = getNotificationObject() ?: return
        scope.launch { ServerInteractionProvider.sendNotificationPackageAsync(screenFrames) }
    }

    /**
     * Prepares the playlist's files for a schedule event; false for isPlaying stores the schedule
     * as not playing, and waitForPlaylistDownload suspends until the files are on disk.
     */
    private suspend fun handleHandlePlaylistPrepareFile(
        playlist: Playlist,
        isPlaying: Boolean?,
        trigger: String,
        waitForPlaylistDownload: Boolean,
    ) {
        // A null isPlaying leaves the stored schedule-playing flag unchanged.
        isPlaying?.let { SharedPreferencesManager.saveIsSchedulePlaying(it) }
        // The deferred completes from preparePlaylist's callback. With waitForPlaylistDownload
        // false the method returns without waiting, and the callback still completes the deferred
        // later.
        val prepared = CompletableDeferred<Unit>()
        fileLoader.preparePlaylist(playlist, "schedule-event:$trigger") { prepared.complete(Unit) }
        if (waitForPlaylistDownload) prepared.await()
    }

    private fun handleScheduleUpdated(sacp: ScheduleActionsCommandPackage) {
        // An unknown action value gives a null type. The raw value is then used in the trigger
        // name, and the event is handled as a play rather than TurnedOff.
        val actionType = ScheduleActionType.entries.firstOrNull { it.value == sacp.scheduleActionType }
        val prepareTrigger = "signalr-${actionType?.name ?: sacp.scheduleActionType}-schedule-${sacp.schedule.id}"
        Timber.tag("SignalRService").i(
            "onEvent_ScheduleUpdated screenId=%s action=%s scheduleId=%s",
            sacp.screenId,
            actionType,
            sacp.schedule.id,
        )
        scope.launch(CoroutineName("Schedule-event-${sacp.schedule.id}")) {
            val currentState = getCurrentPlayingSchedule()
            Timber.tag("TestTag").i(
                "Triggering playlist prep from $prepareTrigger: ${sacp.schedule.playlist?.playlistTitle ?: "Unknown"}",
            )
            Timber.tag("SignalRService").i(
                "[$prepareTrigger] Preparing playlist from server push for schedule ${sacp.schedule.id}...",
            )

            val playlist = sacp.schedule.playlist
            if (playlist == null) {
                Timber.tag("SignalRService").w("[$prepareTrigger] sacp.schedule.playlist is null, skipping preparation")
            } else {
                // Save and activate the playlist before its files are downloaded
                Timber.tag("SignalRService").i("[$prepareTrigger] Saving and activating playlist immediately: title='${playlist.playlistTitle}'")
                SharedPreferencesManager.savePlayingPlaylist(playlist)
                fileLoader.setPlayerHandlingCompleted()
                fileLoader.setActivePlaylist(playlist, PreparationInputKind.SCHEDULED)

                // Then prepare (download files and create schedule file)
                val updatedSchedule = cloneScheduleWithPlaylist(sacp.schedule, playlist)
                handleHandlePlaylistPrepareFile(
                    playlist = playlist,
                    isPlaying = if (actionType == ScheduleActionType.TurnedOff) false else null,
                    trigger = prepareTrigger,
                    waitForPlaylistDownload = true,
                )
                refreshCurrentScheduleSnapshotIfChanged(
                    reason = prepareTrigger,
                    currentSchedule = currentState,
                    updatedSchedule = updatedSchedule,
                    waitForPlaylistDownload = false,
                )
            }

            Timber.tag("TestTag").i(
                "Triggering syncData from $prepareTrigger: " +
                    "${SharedPreferencesManager.getPlayingPlaylist()?.playlistTitle ?: "Unknown"}",
            )
            fileLoader.sendMachineSyncRequest(
                playerStatus = PLAY_STATUS_PLAYING,
                ctxId = "$prepareTrigger-detail-${sacp.schedule.id}",
            )

            if (actionType == ScheduleActionType.TurnedOff) {
                Timber.tag("SignalRService").i("[$prepareTrigger] EndPlay handled for screen ${sacp.screenId}")
                SharedPreferencesManager.saveIsSchedulePlaying(false)
                SharedPreferencesManager.saveValue("is_screen_playing", PLAY_STATUS_IDLE)
            } else {
                SharedPreferencesManager.saveIsSchedulePlaying(true)
                SharedPreferencesManager.saveValue("is_schedule_playing", "true")
                SharedPreferencesManager.saveValue("is_screen_playing", PLAY_STATUS_PLAYING)
                Timber.tag("SignalRService").i(
                    "[$prepareTrigger] Schedule preparation complete for schedule ${sacp.schedule.id}",
                )
            }
            actionType?.let { handleScheduleUpdated(it, sacp, prepareTrigger) }
        }
    }

    // ---- Local data ----
    private fun resetFetchLocalDataFlag() {
        isFetchLocalDataHandled.set(false)
    }

    private fun handleFetchLocalData(ctxId: String) {
        if (isFetchLocalDataHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_FetchLocalData $ctxId")
            // The flag is cleared 500 ms after the reply has been sent, so the duplicate window
            // also covers the send itself.
            scope.launch {
                sendLocalDataAsync(ctxId)
                delay(500)
                resetFetchLocalDataFlag()
            }
        } else {
            Timber.tag("SignalRService").w("onEvent_FetchLocalData: skipping! Event already handled")
        }
    }

    internal fun resetHandlePlaylistFlag() {
        isHandlePlaylistHandled.set(false)
    }

    /**
     * The work runs in handleHandlePlaylistWork. The flag stays set until resetHandlePlaylistFlag
     * is called, which resetAllFlags also does.
     */
    private fun handleHandlePlaylist(c: PlayerActionsCommandPackage) {
        if (isHandlePlaylistHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_HandlePlaylist Type: ${c.playerHandlingType}, title: ${c.notifyIconText}")
            scope.launch { this@SignalRService.handleHandlePlaylistWork(c) }
        } else {
            Timber.tag("SignalRService").w("onEvent_HandlePlaylist: skipping! Event already handled")
            TestLog.w(
                "SignalRService.handleHandlePlaylist skipped by AtomicBoolean " +
                    "type=${c.playerHandlingType} playlist=${TestLog.playlistSummary(c.playlist)}",
            )
        }
    }

    // ---- Rename ----
    private fun resetRenameLocationFlag() {
        isRenameLocationHandled.set(false)
    }

    private fun handleRenameLocation(locationName: String) {
        if (isRenameLocationHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_RenameLocationAsync $locationName")
            // Stores the new name as the location and the monitor title, renames every cached
            // screen frame, then reports the title. 500 ms later it renames the main screen on the
            // server. The flag is cleared only after both server calls return.
            scope.launch {
                updatePreference("locationName", locationName)
                val physicalAddress = SharedPreferencesManager.getValue("physicalAddress")
                val monitorId = MonitorManager.getMonitorId()
                updatePreference("monitor_title", locationName)

                val json = SharedPreferencesManager.getValue("screenFrames")
                val syncActions = SyncService as JSONActions<MachineSynchPackage>
                val framesContainer = Gson()
                    .fromJson<ScreenFramesContainer>(
                        json,
                        object : TypeToken<ScreenFramesContainer>() {}.type,
                    )
                val screenFrames = framesContainer
                    .copy(
                        screens = framesContainer.screens?.map {
                            it.copy(screenName = locationName)
                        },
                    )
                updatePreference("screenFrames", Gson().toJson(screenFrames))

                ServerInteractionProvider.reportMachineTitle(locationName, 1000)
                delay(500)
                ServerInteractionProvider.renameMainScreenToLocationNameAsync(physicalAddress, monitorId, locationName)
                resetRenameLocationFlag()
            }
        } else {
            Timber.tag("SignalRService").w("onEvent_RenameLocationAsync: skipping! Event already handled")
        }
    }

    private fun resetScreenRotationFlag() {
        isScreenRotationHandled.set(false)
    }

    // Handles incoming machine events (rotation, category, refresh rate, schedule, resolution,
    // snapshot, identification and zoom). Each handler is guarded by a one-shot flag so that
    // duplicate events arriving close together are skipped.

    // --- Reset helpers ---

    internal fun resetCategoryChangedFlag() {
        isCategoryChangedHandled.set(false)
    }

    private fun resetAndroidModeChangeFlag() {
        isAndroidModeChangeHandled.set(false)
    }

    internal fun resetSetRefreshRateFlag() {
        isSetRefreshRateHandled.set(false)
    }

    internal fun resetChangeScreenImageResolutionFlag() {
        isChangeScreenImageResolutionHandled.set(false)
    }

    private fun resetResetScreenImageResolutionFlag() {
        isResetScreenImageResolutionHandled.set(false)
    }

    private fun resetSnapshotFlag() {
        isSnapshotHandled.set(false)
    }

    private fun resetIdentifyScreensEnabledFlag() {
        isIdentifyScreensEnabled.set(false)
    }

    private fun resetIdentifyScreensDisabledFlag() {
        isIdentifyScreensDisabled.set(false)
    }

    private fun resetZoomChangedFlag() {
        isZoomChangedHandled.set(false)
    }

    private fun resetTokenUpdateFlag() {
        isTokenUpdateHandled.set(false)
    }

    // --- Event handlers ---

    private fun handleRotateScreen(rotation: Int) {
        // The raw server value is mapped by ScreenRotationMode.fromValue before it is saved.
        if (isScreenRotationHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService")
                .i("onEvent_RotateScreenAsync: $rotation")
            SharedPreferencesManager.saveRotationMode(ScreenRotationMode.fromValue(rotation))

            scope.launch {
                delay(500)
                resetScreenRotationFlag()
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_RotateScreenAsync: skipping! Event already handled")
        }
    }

    /**
     * The work runs in handleCategoryChangedWork. This method does not clear the flag;
     * resetCategoryChangedFlag is internal so that other code can clear it.
     */
    private fun handleCategoryChanged(categoryId: Int?) {
        if (isCategoryChangedHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService")
                .i("onEvent_categoryChanged: $categoryId")
            scope.launch {
                this@SignalRService.handleCategoryChangedWork(categoryId)
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_categoryChanged: skipping! Event already handled")
        }
    }

    private fun handleChangeAndroidMode(mode: Int) {
        if (isAndroidModeChangeHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService")
                .i("onEvent_changeAndroidModeAsync: $mode")
            MachineManager.saveMachineMode(mode)
            scope.launch {
                delay(500)
                resetAndroidModeChangeFlag()
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_changeAndroidModeAsync: skipping! Event already handled")
        }
    }

    /**
     * A duplicate is dropped silently here. The flag stays set until resetSetRefreshRateFlag is
     * called.
     */
    private fun handleSetRefreshRate(refreshRateMillis: Int?) {
        Timber.tag("SignalRService").i("handleSetRefreshRate() called")
        if (isSetRefreshRateHandled.compareAndSet(false, true)) {
            scope.launch {
                this@SignalRService.setRefreshRateWork(refreshRateMillis)
            }
        }
    }

    /**
     * Not debounced. Every event goes to the planner, and a null schedule is replaced by an empty
     * MachineSchedule().
     */
    private fun handleSetMachineSchedule(machineSchedule: MachineSchedule?) {
        Timber.tag("SignalRService")
            .i("onEvent_SetMachineSchedule: received event with data %s", machineSchedule)
        machineActionsPlanner.schedule(machineSchedule ?: MachineSchedule())
    }

    private fun handleChangeScreenImageResolution(data: UpdateScreenImageResolution) {
        if (isChangeScreenImageResolutionHandled.compareAndSet(false, true)) {
            scope.launch {
                this@SignalRService.changeScreenImageResolutionWork(data)
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_ChangeScreenImageResolution: skipping! Event already handled")
        }
    }

    /**
     * Both image-resolution preferences are reset to the same fixed value of 120, each through its
     * own launched write.
     */
    private fun handleResetScreenImageResolution() {
        if (isResetScreenImageResolutionHandled.compareAndSet(false, true)) {
            scope.launch {
                Timber.tag("SignalRService")
                    .i("onEvent_ResetScreenImageResolution: resetting width and height")
                updatePreference(
                    "ImageResolutionHeight",
                    "120"
                )
                updatePreference(
                    "ImageResolutionWidth",
                    "120"
                )
                delay(500)
                resetResetScreenImageResolutionFlag()
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_ResetScreenImageResolution: skipping! Event already handled")
        }
    }

    /**
     * A duplicate is dropped without a log. The stored flag is written as text through
     * updatePreference.
     */
    private fun handleShowImageInSnapshot(showImage: Boolean) {
        if (isSnapshotHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService")
                .i("onEvent_showImageInSnapshot showImage=$showImage")

            scope.launch {
                updatePreference(
                    "showImageInSnapshot",
                    showImage
                )
                delay(500)
                resetSnapshotFlag()
            }
        }
    }

    /**
     * The dialog is shown only when the stored visibility flag is false, and the flag is then set
     * to visible.
     */
    private fun handleEnableIdentifyScreens() {
        if (isIdentifyScreensEnabled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_EnableIdentifyScreens")

            showIdentificationDialog()
            updatePreference("isDeviceDetailsDialogVisible", true)

            scope.launch {
                delay(500)
                resetIdentifyScreensEnabledFlag()
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_EnableIdentifyScreens: skipping! Event already handled")
        }
    }

    private fun handleDisableIdentifyScreens() {
        if (isIdentifyScreensDisabled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_DisableIdentifyScreens")

            updatePreference("bitmapDialog", "")
            updatePreference("isDeviceDetailsDialogVisible", false)
            hideNotificationDialog()

            scope.launch {
                delay(500)
                resetIdentifyScreensDisabledFlag()
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_DisableIdentifyScreens: skipping! Event already handled")
        }
    }

    private fun handleZoomChanged(zoomType: Int) {
        if (isZoomChangedHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_ZoomChanged $zoomType")

            scope.launch {
                updatePreference("zoomType", zoomType.toString())
                delay(500)
                resetZoomChangedFlag()
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_ZoomChanged: skipping! Event already handled")
        }
    }

    /**
     * The token refresh itself happens wherever UpdateTokenEvent is handled; this method only
     * posts the event.
     */
    private fun handleUpdateToken() {
        if (isTokenUpdateHandled.compareAndSet(false, true)) {
            Timber.tag(TAG).i("onEvent_updateToken")
            EventBus.getDefault().post(UpdateTokenEvent())
            // Allow the next token update event after a short pause
            scope.launch {
                delay(500)
                resetTokenUpdateFlag()
            }
        } else {
            Timber.tag(TAG).w("onEvent_updateToken: skipping! Event already handled")
        }
    }

    /**
     * Not debounced. Each request builds a fresh ClientData and sends it as JSON together with the
     * server's context id.
     */
    private fun handleGetMachineData(contextId: String) {
        Timber.tag(TAG).i("onEvent_FetchMachineData contextId=$contextId")
        scope.launch {
            val clientData: ClientData = buildClientDataSafely()

            Timber.tag(TAG).i(
                "getMachineData(): contextId=%s, PhysicalAddress=%s, AvailableRaw=%s, BuildNumber=%s, CpuUsage=%s",
                contextId,
                clientData.physicalAddress,
                clientData.availableRaw,
                clientData.buildNumber,
                clientData.cpuUsage
            )

            val jsonStringResp = Gson().toJson(clientData)
            val sent = ServerInteractionProvider.getMachineData(jsonStringResp, contextId)
            Timber.tag(TAG).i("getMachineData(): contextId=%s sent=%s", contextId, sent)
        }
    }

    /**
     * Each field is collected in its own runCatching. A failing source logs its field name and
     * becomes null, or an empty string for the video controller and free-space fields, instead of
     * failing the whole reply.
     */
    private suspend fun buildClientDataSafely(): ClientData {
        return ClientData(
            clientUpTime = runCatching { LocalDateTime.now().toString() }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=ClientUpTime") }
                .getOrNull(),
            currentTimeZone = runCatching { ZoneId.systemDefault().toString() }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=CurrentTimeZone") }
                .getOrNull(),
            hostName = runCatching { Build.MODEL }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=HostName") }
                .getOrNull(),
            ipAddress = runCatching { PhysicalAddressHelper.getInternalIpAddress() }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=IpAddress") }
                .getOrNull(),
            physicalAddress = runCatching { SharedPreferencesManager.getValue("physicalAddress") }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=PhysicalAddress") }
                .getOrNull(),
            osName = runCatching { "Android ${Build.VERSION.RELEASE}" }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=OsName") }
                .getOrNull(),
            cpuUsage = runCatching { DeviceHelper.getCpuUsagePercentage().toDouble().toString() }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=CpuUsage") }
                .getOrNull(),
            availableRaw = runCatching { "${DeviceHelper.getAvailableRAMInMb(MawiOriginApp.appContext)}MB" }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=AvailableRaw") }
                .getOrNull(),
            buildNumber = runCatching { MawiOriginApp.getVersionName() }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=BuildNumber") }
                .getOrNull(),
            videoControllerInfo = runCatching { DeviceHelper.gpuDetails }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=VideoControllerInfo") }
                .getOrNull() ?: "",
            drivesAvailableFreeSpace = runCatching { DeviceHelper.getDrivesAvailableFreeSpace() }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=DrivesAvailableFreeSpace") }
                .getOrNull() ?: ""
        )
    }

    /**
     * Generic form of the per-field pattern above. It returns null and logs the field name when
     * block throws.
     */
    private fun <T> safeValue(name: String, block: () -> T): T? {
        return runCatching(block)
            .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=$name") }
            .getOrNull()
    }

    /**
     * Posts the stored machine schedule, converted to schedule data for this physical address, to
     * the gateway's GetScheduleData endpoint for the given context id. The mutex keeps replies one
     * at a time. A missing token or physical address ends the reply early. HTTP and IO failures
     * are logged, and cancellation is rethrown.
     */
    private fun handleGetScheduleData(contextId: String) {
        scope.launch {
            scheduleDataReplyMutex.withLock {
                try {
                    val token = SharedPreferencesManager.getValue("token")
                    if (token.isEmpty()) {
                        Timber.tag("SignalRService").w("Token is empty")
                        // Returning from the launch inside withLock still releases the mutex,
                        // because withLock unlocks in a finally block.
                        return@launch
                    }

                    val physicalAddress =
                        SharedPreferencesManager.getValue("physicalAddress")
                    if (physicalAddress.isEmpty()) {
                        Timber.tag("SignalRService").w("Physical address is empty")
                        return@launch
                    }

                    val apiUrl = BaseGatewayUriBuilderHelper.build() +
                        "/api/Client/ClientService/GetScheduleData/$contextId"

                    val machine = SharedPreferencesManager.getMachineSchedule()
                    Timber.tag("SignalRService").i("getScheduleData() machineSchedule: $machine")
                    val body = machine.toScheduleData(physicalAddress)
                    Timber.tag("SignalRService").i("getScheduleData() content: $body")

                    val json = body.toJson()
                    Timber.tag("SignalRService").i("GetScheduleData request: contextId=%s body=%s", contextId, json)
                    val requestBody = json.toRequestBody("application/json".toMediaType())
                    val request: Request = Request.Builder()
                        .url(apiUrl)
                        .post(requestBody)
                        .addHeader("Authorization", "Bearer $token")
                        .build()

                    // execute() blocks this IO thread until the response arrives, and use closes
                    // the response on every path, including the early return.
                    OkHttpClient().newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            Timber.tag("SignalRService").w("GetScheduleData failed: ${response.code}")
                            TestLog.w("SignalRService.handleGetScheduleData.failed contextId=$contextId code=${response.code}")
                            return@launch
                        }

                        // The response body is only logged; nothing from it is stored.
                        val responseBody = response.body!!.string()
                        Timber.tag("SignalRService").i("GetScheduleData response: $responseBody")
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i("SignalRService.handleGetScheduleData.success contextId=$contextId response=${TestLog.formatValue(responseBody)}")
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.tag("SignalRService").e(e, "GetScheduleData failed")
                    TestLog.e(e, "SignalRService.handleGetScheduleData exception contextId=$contextId")
                }
            }
        }
    }

    private fun resetLogoutFlag() {
        isLogoutHandled.set(false)
    }

    /**
     * Resets the screen to landscape, clears the loader and every stored value, and logs out. The
     * flag is cleared before the connection is closed, which is the last step.
     */
    private fun handleLogout(contextId:String) {
        // Get ReloginDesktopEvent if not handled yet
        if (isLogoutHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_ReloginDesktop $contextId")

            scope.launch {
                SharedPreferencesManager.saveRotationMode(com.dalbedex.android_tv.client.enumerations.ScreenRotationMode.Landscape)
                fileLoader.resetState()
                clearAllData()
                SetupService().logOut()
                resetLogoutFlag()
                signalRConnectionClose()
            }
        } else {
            Timber.tag("SignalRService").w("onEvent_ReloginDesktop: skipping! Event already handled")
        }
    }

    /**
     * The web-client notification is made over the REST API, not the hub.
     */
    internal suspend fun notifyWebClient(mac: String, token: String) {
        RestApiRepository().notifyWebClientWithConnectedDeviceAsync(mac, token)
    }

    /**
     * Stored data is cleared synchronously and forceLogoutWork runs in the scope. The connection
     * is closed right away without waiting for that work. Closing does not cancel the scope, so
     * the work can continue.
     */
    fun forceLogout() {
        Timber.tag("SignalRService").i("forceLogout()")
        clearAllData()
        scope.launch {
            forceLogoutWork()
        }
        signalRConnectionClose()
    }

    /**
     * The mode is set to NONE before anything else, so the disconnect that follows is not
     * reconnected.
     */
    private fun clearAllData() {
        setRecoveryMode(RecoveryMode.NONE, reason = "clearAllData()")
        SharedPreferencesManager.clearAllValues()
        ConnectionProperties.url = null
        ConnectionProperties.scheme = null
        ConnectionProperties.ip = null
        ConnectionProperties.port = null
    }

    /**
     * Clears the event debounce flags, so the next event of each listed type is handled even
     * inside its window.
     */
    private fun resetAllFlags() {
        Timber.tag("SignalRService").i("resetAllFlags()")
        
        resetHandlePlaylistFlag()
        resetChangeScreenFlag()
        resetIdentifyScreensDisabledFlag()
        resetIdentifyScreensEnabledFlag()
        resetReadServerMessageFlag()
        resetSnapshotFlag()
        resetChangeScreenImageResolutionFlag()
        resetResetScreenImageResolutionFlag()
        resetZoomChangedFlag()
        resetAndroidModeChangeFlag()
        resetCategoryChangedFlag()
        resetFetchLocalDataFlag()
        resetTokenUpdateFlag()
        resetScreenRotationFlag()
        resetRenameLocationFlag()
        resetLogoutFlag()
        resetTimerActionHandled()
    }

    /**
     * Fetches the server's machine package and holds scheduleSnapshotSyncMutex for the whole call,
     * so it never overlaps a snapshot sync or a TurnedOff removal. If canApply still holds, it
     * replaces the stored schedules and merges the title, the category and each matching monitor's
     * title and playlist into the local machine. It then stores the result and applies this
     * screen's assignment. It returns null when the caller went stale. Otherwise it returns the
     * merged machine, even when the server returned nothing.
     */
    private suspend fun syncMachineOnReconnect(
        localMachine: Machine,
        canApply: () -> Boolean = { true },
    ): Machine? =
        scheduleSnapshotSyncMutex.withLock {
            val updatedMachine = ServerInteractionProvider.syncMachineWithServer()
            Timber.tag(LOG_TAG)
                .i(" syncMachineOnReconnect() server machine =$updatedMachine")
                .also { Timber.tag(LOG_TAG).i("syncMachineOnReconnect() local machine = $localMachine") }
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i("SignalRService.syncMachineOnReconnect server=${TestLog.syncSummary(updatedMachine)}")
            }
            // canApply is checked under the same lock that performPostRegistrationIfNeeded uses
            // for ownership and commit, so a run cannot become stale halfway through applying.
            synchronized(postRegistrationJobLock) {
                // The caller may have gone stale while the server request was running
                if (!canApply()) {
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.syncMachineOnReconnect.applySkippedStale localMachine=${TestLog.formatValue(localMachine)}"
                        )
                    }
                    return null
                }

                // With a null package this only logs and changes nothing, and the merge below then
                // keeps the local values.
                applyAuthoritativeScheduleSnapshot(updatedMachine, "reconnect")
                var matchingMachineTitle: String? = null
                var matchingMachineCategoryId: Int? = null
                // Monitors are matched by screenId, and the last match decides the machine's title
                // and category. For example, with local monitors A and B and only B on the server,
                // A stays as it is and B takes the server's title and assigned playlist.
                val matchedMonitorList =
                    localMachine.monitors?.map { monitor ->
                        updatedMachine?.monitorProfiles?.firstOrNull { it.screenId == monitor.screenId }?.let {
                            matchingMachineTitle = it.machine?.title
                            matchingMachineCategoryId = it.machine?.categoryId
                            return@map monitor.copy(
                                title = it.title,
                                assignedPlaylistId = it.assignedPlaylistId,
                                assignedPlaylist = it.assignedPlaylist,
                            )
                        }

                        monitor
                    } ?: emptyList()

                val updatedLocalMachine =
                    localMachine.copy(
                        title = matchingMachineTitle ?: localMachine.title,
                        categoryId = matchingMachineCategoryId ?: localMachine.categoryId,
                        monitors = matchedMonitorList,
                    )

                // The category is stored only when the server supplied one that differs. A null
                // server category leaves the stored category alone.
                if (localMachine.categoryId != matchingMachineCategoryId) {
                    matchingMachineCategoryId?.let {
                        MachineManager.storeMachineCategoryId(it)
                    }
                }

                val serverMachineTitle = matchingMachineTitle
                // A changed server title renames the location, the monitor title and every cached
                // screen frame, the same way the rename handler does.
                if (serverMachineTitle != localMachine.title && serverMachineTitle != null) {
                    updatePreference("locationName", serverMachineTitle)
                    updatePreference("monitor_title", serverMachineTitle)

                    val screenFramesJson =
                        SharedPreferencesManager.getValue(
                            "screenFrames",
                        )
                    val containerType =
                        object : TypeToken<ScreenFramesContainer>() {}.type
                    val frameContainer: ScreenFramesContainer =
                        Gson().fromJson(screenFramesJson, containerType)
                    val updatedContainer =
                        frameContainer.copy(
                            screens = frameContainer.screens?.map { it.copy(screenName = serverMachineTitle) },
                        )
                    updatePreference("screenFrames", Gson().toJson(updatedContainer))
                }

                // The merged machine is saved and applied only when the server answered. Otherwise
                // it is returned without being saved.
                if (updatedMachine != null) {
                    MachineManager.saveMachineData(updatedLocalMachine)
                    applyCurrentMonitorSnapshotOnReconnect(updatedLocalMachine)
                }
                return updatedLocalMachine
            }
        }

    /**
     * Makes the server's active schedules the stored set. ScheduleSnapshotPlanner compares the
     * local and server lists. The plan's schedules replace the repository, their playlists are
     * prepared and the manual override is reconciled. The stored ids are then checked against the
     * plan, and overlapping active schedules are logged. A playing schedule that is in the plan is
     * refreshed, the success time is stamped and the timer scheduler service is started. It
     * returns false only for a null package.
     */
    internal fun applyAuthoritativeScheduleSnapshot(
        updatedMachine: MachineSynchPackage?,
        reason: String,
    ): Boolean {
        if (updatedMachine == null) {
            TestLog.w(
                "SCHEDULE_SYNC_FETCH_FAILED " +
                    "reason=$reason result=null " +
                    "localIds=${UnitOfWork().schedulesRepository.getAll().map { it.id }}"
            )
            return false
        }

        // Read before the rewrite, so the diff can be logged and planned against what was stored.
        val localSchedulesBeforeSync = UnitOfWork().schedulesRepository.getAll()
        val plan = ScheduleSnapshotPlanner.create(
            localSchedules = localSchedulesBeforeSync,
            serverSchedules = updatedMachine.activeSchedules,
        )
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag")
                .i(
                    "SCHEDULE_SNAPSHOT_DIFF reason=$reason lastUpdated=${updatedMachine.lastUpdated} " +
                        "localIds=${localSchedulesBeforeSync.map { it.id }} " +
                        "serverIds=${updatedMachine.activeSchedules.map { it.id }} " +
                        "added=${plan.addedIds} replaced=${plan.replacedIds} " +
                        "removed=${plan.removedIds} duplicates=${plan.duplicateIds}",
                )
        }
        // Duplicate ids are only logged. The plan's schedules are still written below.
        if (plan.duplicateIds.isNotEmpty()) {
            TestLog.e(
                message = "SCHEDULE_SNAPSHOT_DUPLICATE_IDS " +
                    "reason=$reason duplicateIds=${plan.duplicateIds} " +
                    "serverIds=${updatedMachine.activeSchedules.map { it.id }}",
            )
        }

        UnitOfWork().schedulesRepository.reWriteAll(plan.schedules)
        prepareSchedulePlaylists(plan.schedules)
        PlaybackStateCoordinator.reconcileManualOverride(plan.schedules, "authoritative-$reason")

        val storedSchedulesAfterSync = UnitOfWork().schedulesRepository.getAll()
        val expectedScheduleIds = plan.schedules.map { it.id }
        val actualScheduleIds = storedSchedulesAfterSync.map { it.id }
        // A mismatch is logged and not retried. Because whole lists are compared, the same ids in
        // another order also count as a mismatch.
        if (actualScheduleIds != expectedScheduleIds) {
            TestLog.e(
                message = "SCHEDULE_SNAPSHOT_STORE_MISMATCH " +
                    "reason=$reason expectedIds=$expectedScheduleIds actualIds=$actualScheduleIds",
            )
        }

        val activeSchedulesAfterSync = UnitOfWork().schedulesRepository.getActiveSchedules()
        if (activeSchedulesAfterSync.size > 1) {
            TestLog.e(
                message = "SCHEDULE_SNAPSHOT_ACTIVE_OVERLAP " +
                    "reason=$reason activeIds=${activeSchedulesAfterSync.map { it.id }} " +
                    "active=${activeSchedulesAfterSync.map { TestLog.scheduleSummary(it) }}",
            )
        }

        // Matched by id, so a playing schedule that the server dropped is not refreshed here.
        val currentSchedule = getCurrentPlayingSchedule()
        val updatedSchedule = currentSchedule?.let { current ->
            plan.schedules.firstOrNull { it.id == current.id }
        }
        if (SharedPreferencesManager.getIsSchedulePlaying() && currentSchedule != null && updatedSchedule != null) {
            refreshCurrentScheduleSnapshotIfChanged(
                reason = "authoritative-$reason",
                currentSchedule = currentSchedule,
                updatedSchedule = updatedSchedule,
                waitForPlaylistDownload = true,
            )
        }

        // Both stamps move to now, so the next periodic request is due a full period later.
        val nowMs = SystemClock.elapsedRealtime()
        lastScheduleSnapshotSuccessAtMs.set(nowMs)
        lastScheduleSnapshotRequestAtMs.set(nowMs)
        Timber.tag(PLAYBACK_LOG_TAG).i(
            "event=snapshot_applied count=%s added=%s replaced=%s removed=%s reason=%s",
            actualScheduleIds.size,
            plan.addedIds.size,
            plan.replacedIds.size,
            plan.removedIds.size,
            reason,
        )
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag")
                .i(
                    "SCHEDULE_SNAPSHOT_APPLIED reason=$reason lastUpdated=${updatedMachine.lastUpdated} " +
                        "storedIds=$actualScheduleIds activeIds=${activeSchedulesAfterSync.map { it.id }} " +
                        "added=${plan.addedIds} replaced=${plan.replacedIds} removed=${plan.removedIds}",
                )
        }
        TimerSchedulerService.startService(MawiOriginApp.getAppContext())
        return true
    }

    /*
     * Keeps the stored schedule in step with the server: turning a schedule off, requesting and
     * running snapshot syncs, reacting to monitor and playlist changes, and reading or cloning the
     * current schedule.
     */
    internal suspend fun applyTurnedOffImmediately(schedule: Schedule, reason: String) {
        // Takes the snapshot mutex, so this removal cannot interleave with a sync that is
        // rewriting the repository.
        scheduleSnapshotSyncMutex.withLock {
            val existing = UnitOfWork().schedulesRepository.getOne(schedule.id)
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag")
                    .i("SCHEDULE_TURNED_OFF_LOCAL_REMOVE reason=$reason scheduleId=${schedule.id} existed=${existing != null}")
            }
            UnitOfWork().schedulesRepository.remove(schedule)
            TimerSchedulerService.stopSchedule(MawiOriginApp.appContext, schedule = schedule)
        }
    }

    /**
     * Marks the snapshot dirty and starts a coroutine that waits 300 ms, then runs fetch passes
     * under the mutex until no new request arrived during a pass. Requests inside the debounce
     * window all set the same flag. The first coroutine to take the mutex fetches, and the later
     * ones find the flag cleared and stop. For example, three requests within 300 ms give one
     * fetch, and a request that arrives during a fetch gives a second pass.
     */
    internal fun requestScheduleSnapshotSync(reason: String) {
        scheduleSnapshotDirty.set(true)
        lastScheduleSnapshotRequestAtMs.set(SystemClock.elapsedRealtime())
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag")
                .i("SCHEDULE_SYNC_REQUEST reason=" + reason + " dirty=" + scheduleSnapshotDirty.get() + " lastSuccessElapsedMs=" + lastScheduleSnapshotSuccessAtMs.get())
        }
        scope.launch(CoroutineName("Schedule-snapshot-$reason")) {
            delay(SCHEDULE_SYNC_DEBOUNCE_MS)
            scheduleSnapshotSyncMutex.withLock {
                if (!scheduleSnapshotDirty.getAndSet(false)) {
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i("SCHEDULE_SYNC_COALESCED reason=$reason")
                    }
                    return@withLock
                }
                var passCount = 0
                do {
                    passCount++
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i("SCHEDULE_SYNC_FETCH_START reason=$reason pass=$passCount")
                    }
                    val serverData = ServerInteractionProvider.syncMachineWithServer()
                    val applied = applyAuthoritativeScheduleSnapshot(serverData, reason = "$reason-pass-$passCount")
                    if (!applied) {
                        // Makes the next periodic request due 30 seconds from now.
                        lastScheduleSnapshotRequestAtMs.set(SystemClock.elapsedRealtime() - SCHEDULE_SYNC_PERIOD_MS + SCHEDULE_SYNC_RETRY_MS)
                        TestLog.w("SCHEDULE_SYNC_ABORTED reason=$reason pass=$passCount")
                        return@withLock
                    }
                } while (scheduleSnapshotDirty.getAndSet(false))
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag")
                        .i("SCHEDULE_SYNC_COMPLETE reason=$reason passes=$passCount")
                }
            }
        }
    }

    /**
     * Called on each turn of the ping loop. It fires when no request has been made yet, or when
     * the last one is at least 15 minutes old, and compareAndSet lets only one caller claim a due
     * slot. For example, with a last request at 100000 ms and now at 1000000 ms, 900000 ms have
     * elapsed, which equals the period, so a sync is requested.
     */
    private fun requestPeriodicScheduleSnapshotIfDue(nowElapsedMs: Long) {
        val lastRequestedAtMs = lastScheduleSnapshotRequestAtMs.get()
        if (lastRequestedAtMs != 0L && nowElapsedMs - lastRequestedAtMs < SCHEDULE_SYNC_PERIOD_MS) {
            return
        }
        if (!lastScheduleSnapshotRequestAtMs.compareAndSet(lastRequestedAtMs, nowElapsedMs)) {
            return
        }
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("SCHEDULE_SYNC_PERIODIC_DUE nowElapsedMs=$nowElapsedMs lastRequestElapsedMs=$lastRequestedAtMs")
        }
        requestScheduleSnapshotSync(reason = "periodic")
    }

    /**
     * Picks the monitor for this screen id, or the only monitor when there is exactly one, and
     * returns otherwise. It stores that monitor and its assignment. It then either prepares the
     * new assigned playlist or, when none is assigned, releases the assigned owner and, unless
     * playback must be kept, resets the loader and the screen status.
     */
    private fun applyCurrentMonitorSnapshotOnReconnect(updatedMachine: Machine) {
        val monitors = updatedMachine.monitors.orEmpty()
        val currentScreenId = MonitorManager.getMonitorId()
        val monitor = monitors.firstOrNull { it.screenId == currentScreenId }
            ?: monitors.singleOrNull()
            ?: return
        MonitorManager.saveMonitorData(monitor)

        val oldAssignedPlaylist = SharedPreferencesManager.getAssignedPlaylist()
        val oldAssignedPlaylistId = SharedPreferencesManager.getAssignedPlaylistId()
        val shouldKeepSchedule = shouldKeepScheduleOrManualPlayback()
        val newAssignedPlaylist = monitor.assignedPlaylist
        // Only logged, and the assignment is stored whether or not it changed.
        val assignmentChanged = oldAssignedPlaylistId != monitor.assignedPlaylistId ||
                hasPlaylistSnapshotChanged(oldAssignedPlaylist, newAssignedPlaylist)

        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.applyCurrentMonitorSnapshotOnReconnect assignment " +
                        "previousAssignedPlaylistId=$oldAssignedPlaylistId " +
                        "newAssignedPlaylistId=${monitor.assignedPlaylistId} " +
                        "assignmentChanged=$assignmentChanged " +
                        "shouldKeepPlayback=$shouldKeepSchedule " +
                        "previous=${TestLog.playlistSummary(oldAssignedPlaylist)} " +
                        "assigned=${TestLog.playlistSummary(newAssignedPlaylist)}",
            )
        }

        SharedPreferencesManager.saveAssignedPlaylistId(monitor.assignedPlaylistId)
        SharedPreferencesManager.saveAssignedPlaylist(newAssignedPlaylist)
        SharedPreferencesManager.saveIsPlaylistAssigned(newAssignedPlaylist != null)

        if (newAssignedPlaylist == null) {
            fileLoader.retainPreparationOwners("assigned", emptySet())
            if (!shouldKeepSchedule) {
                fileLoader.resetState()
                SharedPreferencesManager.savePlayingPlaylist(null)
                handleScreenStatusWhenScheduleNotPlaying()
            }
            return
        }

        prepareAssignedPlaylist(newAssignedPlaylist)
    }

    /**
     * The callback acts only if this playlist is still the stored assignment when preparation
     * finishes. This way, a late callback for an older assignment does not overwrite a newer one.
     */
    private fun prepareAssignedPlaylist(playlist: Playlist) {
        fileLoader.preparePlaylist(playlist, "assigned") {
            if (SharedPreferencesManager.isCurrentPreparedAssignment(playlist)) {
                SharedPreferencesManager.saveIsPlaylistAssigned(true)
                refreshCurrentPlaybackAfterPlaylistUpdate(playlist)
            }
        }
    }

    /**
     * Schedule owners that are not in the list are dropped first. Each remaining schedule is then
     * prepared under the owner name schedule:<id>.
     */
    private fun prepareSchedulePlaylists(schedules: List<Schedule>) {
        fileLoader.retainPreparationOwners(
            "schedule:",
            schedules.map { "schedule:${it.id}" }.toSet(),
        )
        schedules.forEach { schedule ->
            fileLoader.preparePlaylist(schedule.playlist, "schedule:${schedule.id}")
        }
    }

    /**
     * Reads the JSON stored under SchedulePlayList. A blank value gives null, and a parse failure
     * is logged and also gives null.
     */
    private fun getCurrentPlayingSchedule(): Schedule? {
        val scheduleJson = SharedPreferencesManager.getValue(
            "SchedulePlayList",
        )
        if (scheduleJson.isBlank()) return null
        return runCatching {
            Gson().fromJson(scheduleJson, Schedule::class.java)
        }.onFailure { throwable ->
            Timber.tag("SignalRService").w(throwable, "getCurrentPlayingSchedule(): failed to parse current schedule")
            TestLog.e(throwable, "SignalRService.getCurrentPlayingSchedule failed to parse")
        }.getOrNull().also { schedule ->
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag")
                    .i("SignalRService.getCurrentPlayingSchedule schedule=${TestLog.scheduleSummary(schedule)}")
            }
        }
    }

    /**
     * Deep copy through a Gson round trip, so setting the clone's playlist leaves the passed
     * schedule untouched.
     */
    private fun cloneScheduleWithPlaylist(schedule: Schedule, playlist: Playlist): Schedule {
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.cloneScheduleWithPlaylist before " +
                        "schedule=${TestLog.scheduleSummary(schedule)} " +
                        "playlist=${TestLog.playlistSummary(playlist)}",
            )
        }
        val cloned = Gson()
            .fromJson(Gson().toJson(schedule), Schedule::class.java)
            .apply {
                this.playlist = playlist
                playlistId = playlist.id
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.cloneScheduleWithPlaylist after " +
                                "schedule=${TestLog.scheduleSummary(this)}",
                    )
                }
            }
        return cloned
    }

    /**
     * Stores updatedSchedule as the playing schedule when its playlist's rendering or its JSON
     * differs from currentSchedule. Only a playlist change reconciles playback. postUpdate marks
     * the screen Playing if the same schedule still plays the same playlist, then posts
     * ReconcilePlaylistPlaybackEvent, either after preparation or at once.
     */
    private fun refreshCurrentScheduleSnapshotIfChanged(
        reason: String,
        currentSchedule: Schedule?,
        updatedSchedule: Schedule,
        waitForPlaylistDownload: Boolean,
    ) {
        val playlistChanged =
            hasPlaylistSnapshotChanged(currentSchedule?.playlist, updatedSchedule.playlist)
        val scheduleChanged = hasScheduleSnapshotChanged(currentSchedule, updatedSchedule)
        if (!playlistChanged && !scheduleChanged) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SignalRService.refreshCurrentScheduleSnapshotIfChanged skipped " +
                            "no changes reason=$reason scheduleId=${currentSchedule?.id}",
                )
            }
            return
        }

        persistCurrentScheduleSnapshot(updatedSchedule)
        if (playlistChanged) {
            // Checked again after preparation, because another update may have replaced the
            // playing schedule in the meantime. The reconcile event is posted in either case.
            val postUpdate = {
                val currentScheduleAfterDownload = getCurrentPlayingSchedule()
                if (SharedPreferencesManager.getIsSchedulePlaying() &&
                    currentScheduleAfterDownload != null &&
                    currentScheduleAfterDownload.id == updatedSchedule.id &&
                    !hasPlaylistSnapshotChanged(
                        currentScheduleAfterDownload.playlist,
                        updatedSchedule.playlist,
                    )
                ) {
                    SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Playing)
                    SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Playing)
                }
                EventBus.getDefault().post(ReconcilePlaylistPlaybackEvent())
            }
            if (waitForPlaylistDownload) {
                fileLoader.preparePlaylist(
                    updatedSchedule.playlist,
                    "schedule:${updatedSchedule.id}",
                    postUpdate,
                )
            } else {
                postUpdate()
            }
        }
    }

    /**
     * Writes the schedule JSON, the playing playlist and its title together, so the three stored
     * values agree.
     */
    private fun persistCurrentScheduleSnapshot(schedule: Schedule) {
        SharedPreferencesManager.saveValue("SchedulePlayList", Gson().toJson(schedule))
        SharedPreferencesManager.savePlayingPlaylist(schedule.playlist)
        SharedPreferencesManager.savePlayingPlaylistTitle(schedule.playlist.playlistTitle)
    }

    /**
     * Two nulls count as unchanged and one null counts as changed. Otherwise the Gson JSON of the
     * two schedules is compared.
     */
    private fun hasScheduleSnapshotChanged(current: Schedule?, updated: Schedule?): Boolean {
        return if (current == null || updated == null) {
            current != updated
        } else {
            Gson().toJson(current) != Gson().toJson(updated)
        }
    }

    /**
     * The rendering comparison decides. A change that involves a supported split playlist is also
     * logged for split playback.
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

    /**
     * Setting the same mode again only logs.
     */
    internal fun setRecoveryMode(mode: RecoveryMode, reason: String) {
        val oldMode = recoveryMode.value
        if (oldMode == mode) {
            Timber.tag("SignalRService").i("RecoveryMode unchanged: %s, reason=%s", mode, reason)
            return
        }
        recoveryMode.value = mode
        Timber.tag("SignalRService").i("RecoveryMode changed: %s -> %s, reason=%s", oldMode, mode, reason)
    }

    /**
     * A blank pairing code gives null, and temporary registration is then skipped without invoking
     * the hub.
     */
    private fun buildTemporaryMachineOrNull(): Machine? {
        val pairingCode = SharedPreferencesManager.getValue("pairing_code")

        if (pairingCode.isBlank()) {
            Timber.tag("SignalRService").w("buildTemporaryMachineOrNull(): pairing_code is blank")
            return null
        }

        Timber.tag("SignalRService").i("buildTemporaryMachineOrNull(): pairingCode=%s", pairingCode)

        return Machine(
            pairingCode = pairingCode,
            title = "Untitled",
            version = "v ${MawiOriginApp.versionName}",
            hostName = Build.MODEL,
            ipAddress = PhysicalAddressHelper.internalIpAddress,
            rotationMode = ScreenRotationMode.Landscape.value,
        )
    }
    /**
     * Runs in the scope, so the caller does not wait for the hub round trip.
     */
    private fun performTemporaryRegistrationIfNeeded(forceTemporaryRegistration: Boolean = false) {
        scope.launch {

            performTemporaryRegistrationWork(forceTemporaryRegistration)
        }
    }

    /**
     * Sends the pairing-code machine to the hub once per proxy (again when forced), so the server
     * can answer with ConnectAndroidDevice once the code is entered there.
     */
    private suspend fun performTemporaryRegistrationWork(forceTemporaryRegistration: Boolean) {
        val session = connectionManager.session ?: return
        if (!forceTemporaryRegistration && lastTemporaryRegistrationProxyId.get() == session.proxyId) return
        // A concurrent call returns at once. The run id lets a later reset mark this run stale, so
        // its finally does not clear a newer run's flag and its success is not recorded.
        if (!temporaryRegistrationInProgress.compareAndSet(false, true)) return
        val runId = temporaryRegistrationRunId.incrementAndGet()
        try {
            val machine = buildTemporaryMachineOrNull() ?: return
            val invocation = session.proxy.invoke(SignalRApiConstants.TEMPORARY_REGISTER_TO_ANDROID_GROUP, machine)
            // Waits up to 8 seconds for the hub's answer. A timeout or error is logged and the
            // proxy stays unrecorded, so the next connected state sends again.
            CancellableSignalRInvocation.attach(invocation).await(REGISTER_TO_ANDROID_GROUP_TIMEOUT_MS)
            if (temporaryRegistrationRunId.get() == runId && connectionManager.isCurrent(session)) {
                lastTemporaryRegistrationProxyId.set(session.proxyId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "performTemporaryRegistrationWork failed for proxyId=%s", session.proxyId)
        } finally {
            if (temporaryRegistrationRunId.get() == runId) temporaryRegistrationInProgress.set(false)
        }
    }

    /**
     * Keeps one state collector per proxy id. If a collector is active for a different proxy,
     * every per-proxy marker is cleared before that collector is cancelled and a new one starts,
     * so the new proxy gets fresh handlers and registration.
     */
    internal fun startConnectionStateCollector() {
        val currentProxyId = currentProxyId() ?: -1

        Timber.tag("SignalRService").i("startConnectionStateCollector called. Current proxy id=$currentProxyId")
        val collectorJob = stateCollectorJob
        if (collectorJob?.isActive == true) {
            val collectorProxyId = stateCollectorProxyId.get()
            if (collectorProxyId == currentProxyId) {
                Timber.tag("SignalRService").i("State collector is already active for proxyId=$collectorProxyId")
                return
            }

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

    // Connected starts the flow of the current recovery mode; a Disconnected that onDisconnectedState allows is reconnected.
    private fun connectionStateCollector() = FlowCollector<ConnectionState> { state ->
        when (state) {
            ConnectionState.Connected -> onConnectedState()
            ConnectionState.Disconnected -> if (onDisconnectedState()) scheduleReconnect("connection-state-disconnected")
            else -> Unit
        }
    }

    /**
     * A stored token always wins and moves the mode to REGISTERED. Without a token, only PAIRING
     * starts a flow, and NONE waits for registerMachine().
     */
    private fun onConnectedState() {
        val token = SharedPreferencesManager.getValue("token")
        val tokenPresent = token.isNotBlank()

        Timber.tag("SignalRService").i(
            "onConnectedState: deciding next action. recoveryMode=%s, tokenPresent=%s, proxyId=%s",
            recoveryMode.value,
            tokenPresent,
            currentProxyId()
        )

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

        Timber.tag("SignalRService").i(
            "onConnectedState: no token and mode=%s -> waiting for explicit registerMachine()",
            recoveryMode.value
        )
    }

    /**
     * Exceptions from either step are logged and not retried here.
     */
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

    /**
     * Failing to register the handlers schedules a forced reconnect. Success runs
     * post-registration, whose own handler registration for the same proxy then returns true
     * without attaching again.
     */
    private fun runRegisteredFlowForCurrentProxy() {
        Timber.tag("SignalRService").i(
            "runRegisteredFlowForCurrentProxy(), proxyId=%s, recoveryMode=%s",
            currentProxyId(),
            recoveryMode.value
        )

        try {
            temporaryHandlersRegistered.set(true)
            registeredHandlersRegistered.set(false)

            val registrationSucceeded = registerRegisteredHandlers()

            if (registrationSucceeded) {
                performPostRegistrationIfNeeded()
            } else {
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

    /**
     * Clears every per-proxy marker so the next connection starts over, and returns whether the
     * current mode allows a reconnect.
     */
    private fun onDisconnectedState(): Boolean {
        Timber.tag("SignalRService").w(
            "onDisconnectedState: cleaning up. currentProxyId=%s, recoveryMode=%s",
            currentProxyId(),
            recoveryMode.value
        )

        temporaryHandlersRegistered.set(false)
        registeredHandlersRegistered.set(false)
        lastTemporaryHandlersRegisteredProxyId.set(-1)
        lastHandlersRegisteredProxyId.set(-1)
        lastPostRegistrationProxyId.set(-1)
        lastAndroidGroupRegistrationAtMs.set(0L)
        androidGroupRefreshInProgress.set(false)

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

    /**
     * A collector that is still active is kept, so repeated calls do not stack collectors.
     */
    internal fun observeNetworkConnectivity(connectivityObserver: ConnectivityObserver) {
        if (networkCollectorJob?.isActive == true) return

        networkCollectorJob = scope.launch {
            observeNetworkConnectivityWork(connectivityObserver)
        }
    }

    /**
     * When connected, this forces post-registration if the proxy is not confirmed, and runs a
     * recovery check otherwise. When not connected and no reconnect is running, PAIRING and
     * REGISTERED get a forced reconnect. A direct connect in progress suppresses all of this.
     */
    internal fun onNetworkAvailable() {
        Timber.tag("SignalRService").i(
            "onNetworkAvailable: recoveryMode=%s, state=%s, reconnecting=%s, directConnect=%s",
            recoveryMode.value,
            connectionManager.state.value,
            reconnecting.get(),
            directRegisteredConnectInProgress.get()
        )

        if (directRegisteredConnectInProgress.get()) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SIGNALR_RECOVERY network_available_coalesced " +
                        "state=${connectionManager.state.value} " +
                        "generation=${connectionManager.latestGeneration} " +
                        "proxyId=${currentProxyId()}"
                )
            }
            return
        }

        if (connectionManager.state.value == ConnectionState.Connected) {
            val proxyId = currentProxyId() ?: -1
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
                requestRecoveryCheck("network-available-connected")
            }
            return
        }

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

    /**
     * Disconnects, clears the markers and cancels any reconnect loop. No reconnect is started
     * here.
     */
    internal fun onNetworkLost() {
        Timber.tag("SignalRService").w("onNetworkLost: forcing underlying disconnect to recover SignalR library state")
        try {
            connectionManager.disconnect()
        }catch (e: Exception){
            Timber.tag("SignalRService").e(e, "Error while forcing disconnect on network lost")
        }
        resetConnectionRuntimeMarkers("network-lost")
        cancelReconnectionLoop()
    }

    /**
     * Starts at most one reconnect loop at a time, under reconnectLock. An active loop is kept
     * unless forceRecreate is set, in which case it is cancelled and replaced. Each launch takes a
     * new reconnectGeneration value, which startReconnectLoop receives as its run id.
     */
    internal fun scheduleReconnect(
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
        synchronized(reconnectLock) {
            if (reconnectionJob?.isActive == true) {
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
                reconnecting.set(false)
            }

            // The reconnecting flag can still be set without an active job, so this second guard
            // stops a duplicate loop from starting.
            if (!reconnecting.compareAndSet(false, true)) {
                Timber.tag("SignalRService").i(
                    "scheduleReconnect: reconnecting flag already set, skipping. reason=%s",
                    reason
                )
                return
            }

            val reconnectRunId = reconnectGeneration.incrementAndGet()
            reconnectionJob = scope.launch(
                Dispatchers.IO +
                    CoroutineName("SignalR-reconnect-$reconnectRunId")
            ) {
                startReconnectLoop(reconnectRunId, reason, forceRecreate, resetRegistration)
            }
        }
    }

    /**
     * The generation moves on only when an active job was cancelled, but the reconnecting flag is
     * cleared in every case.
     */
    private fun cancelReconnectionLoop() {
        synchronized(reconnectLock) {
            if (reconnectionJob?.isActive == true) {
                Timber.tag("SignalRService").i("cancelReconnectionLoop: cancelling")
                reconnectionJob?.cancel()
                reconnectionJob = null
                reconnectGeneration.incrementAndGet()
            }

            reconnecting.set(false)
        }
    }

    /**
     * Connects directly in REGISTERED mode. It stops any reconnect loop, clears the markers, and
     * connects with the URL from determineConnectUrl. If the state becomes Connected within 10
     * seconds, it starts the state collector and a forced post-registration. Every failure,
     * including cancellation, hands over to a forced reconnect, and cancellation is rethrown after
     * that. The method always returns null.
     */
    suspend fun reconnectAndStartSignalRService(machine: Machine): Void? {
        Timber.tag(TAG).i("reconnectAndStartSignalRService() called with: machine = $machine")
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.reconnectAndStart.enter machinePhysical=${machine.physicalAddress}" +
                    " title=${machine.title} state=${connectionManager.state.value}" +
                    " proxyId=${currentProxyId()} recoveryMode=${recoveryMode.value}"
            )
        }

        // Another direct connect is already running; let it finish instead of starting a second one.
        if (!directRegisteredConnectInProgress.compareAndSet(false, true)) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SIGNALR_RECOVERY direct_connect_coalesced state=${connectionManager.state.value}" +
                        " generation=${connectionManager.latestGeneration} proxyId=${currentProxyId()}"
                )
            }
            return null
        }

        try {
            setRecoveryMode(RecoveryMode.REGISTERED, reason = "reconnectAndStartSignalRService() called")

            if (!connectivityObservationStarted.getAndSet(true)) {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i("SignalRService.reconnectAndStart.observeNetwork.start")
                }
                observeNetworkConnectivity(connectivityObserver)
            } else if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i("SignalRService.reconnectAndStart.observeNetwork.alreadyStarted")
            }

            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i("SignalRService.reconnectAndStart.beforeCancelReconnectLoop")
            }
            cancelReconnectionLoop()

            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i("SignalRService.reconnectAndStart.beforeResetMarkers")
            }
            resetConnectionRuntimeMarkers("manual-reconnect-start")

            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i("SignalRService.reconnectAndStart.beforeDetermineConnectUrl")
            }
            val (url, queryParams) = determineConnectUrl()
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SignalRService.reconnectAndStart.afterDetermineConnectUrl url=$url" +
                        " queryPresent=${queryParams != null}" +
                        " queryHash=${queryParams?.hashCode()?.toUInt()?.toString(16)}"
                )
            }

            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SignalRService.reconnectAndStart.beforeConnect state=${connectionManager.state.value}" +
                        " proxyId=${currentProxyId()}"
                )
            }
            val connected = connectionManager.connect(url, queryParams, true)
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SignalRService.reconnectAndStart.afterConnect ok=$connected" +
                        " state=${connectionManager.state.value} proxyId=${currentProxyId()}"
                )
            }
            Timber.tag(TAG).i("current proxy id=${currentProxyId()} connect returned=$connected")

            if (connected) {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.reconnectAndStart.beforeWaitForConnected state=${connectionManager.state.value}" +
                            " proxyId=${currentProxyId()}"
                    )
                }
                val becameConnected = waitForConnected(10_000)
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.reconnectAndStart.afterWaitForConnected becameConnected=$becameConnected" +
                            " state=${connectionManager.state.value} proxyId=${currentProxyId()}"
                    )
                }
                Timber.tag(TAG).i("waitForConnected returned=$becameConnected")

                if (becameConnected && connectionManager.state.value == ConnectionState.Connected) {
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i("SignalRService.reconnectAndStart.beforeStartConnectionStateCollector")
                    }
                    startConnectionStateCollector()

                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i("SignalRService.reconnectAndStart.beforePerformPostRegistration")
                    }
                    performPostRegistrationIfNeeded(true)
                } else {
                    TestLog.w(
                        "SignalRService.reconnectAndStart.connectedStateNotReady becameConnected=$becameConnected" +
                            " state=${connectionManager.state.value} proxyId=${currentProxyId()}"
                    )
                    scheduleReconnect(
                        reason = "reconnectAndStartSignalRService-connected-state-not-ready",
                        forceRecreate = true,
                        resetRegistration = true
                    )
                }
            } else {
                TestLog.w(
                    "SignalRService.reconnectAndStart.connectReturnedFalse state=${connectionManager.state.value}" +
                        " proxyId=${currentProxyId()}"
                )
                scheduleReconnect(
                    reason = "reconnectAndStartSignalRService-connect-error",
                    forceRecreate = true,
                    resetRegistration = true
                )
            }
        } catch (cancellation: CancellationException) {
            TestLog.w(
                "SIGNALR_RECOVERY direct_connect_cancelled_recovery_queued state=${connectionManager.state.value}" +
                    " generation=${connectionManager.latestGeneration} proxyId=${currentProxyId()}"
            )
            scheduleReconnect(
                reason = "reconnectAndStartSignalRService-cancelled",
                forceRecreate = true,
                resetRegistration = true
            )
            throw cancellation
        } catch (exception: Exception) {
            TestLog.e(
                exception,
                "SignalRService.reconnectAndStart.error errorType=${exception.javaClass.simpleName}" +
                    " message=${exception.message}"
            )
            scheduleReconnect(
                reason = "reconnectAndStartSignalRService-exception",
                forceRecreate = true,
                resetRegistration = true
            )
        } finally {
            // Cleared on every path, so later direct connects and network-available events are no
            // longer held back.
            directRegisteredConnectInProgress.set(false)
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SIGNALR_RECOVERY direct_connect_finished state=${connectionManager.state.value}" +
                        " generation=${connectionManager.latestGeneration} proxyId=${currentProxyId()}"
                )
            }
        }
        return null
    }

    internal fun determineConnectUrl(): Pair<String, String?> {
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("SignalRService.determineConnectUrl.enter")
        }
        val token = SharedPreferencesManager.getValue("token").takeIf { !it.isNullOrBlank() }
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.determineConnectUrl.tokenRead hasToken=${!token.isNullOrBlank()}" +
                    " tokenLength=${token?.length ?: 0}"
            )
        }

        return if (!token.isNullOrBlank()) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i("SignalRService.determineConnectUrl.beforeBaseGatewayBuild")
            }
            val base = BaseGatewayUriBuilderHelper.build().also {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i("SignalRService.determineConnectUrl.afterBaseGatewayBuild base=$it")
                }
            }
            val query = mapOf("access_token" to token)
                .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SignalRService.determineConnectUrl.returnAuthorized base=$base" +
                        " queryHash=${query.hashCode().toUInt().toString(16)}"
                )
            }
            base to query
        } else {
            val schemeFromAuth = ConnectionProperties.scheme ?: SharedPreferencesManager.getValue("scheme")
            val ipFromAuth = ConnectionProperties.ip ?: SharedPreferencesManager.getValue("ip")
            val portFromAuth = ConnectionProperties.port ?: SharedPreferencesManager.getValue("port")
            val url = "$schemeFromAuth://$ipFromAuth:$portFromAuth/signalr"
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SignalRService.determineConnectUrl.returnFallback scheme=$schemeFromAuth host=$ipFromAuth" +
                        " port=$portFromAuth url=$url"
                )
            }
            url to null
        }
    }

    // Suspends until the connection manager reports a connected state; false if the timeout elapses first.
    suspend fun waitForConnected(timeoutMs: Long = 15000L): Boolean {
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.waitForConnected.enter timeoutMs=$timeoutMs initialState=${connectionManager.state.value} proxyId=${currentProxyId()}"
            )
        }
        // first suspends until a Connected value appears. withTimeoutOrNull turns a timeout into
        // null, and the elvis operator then gives false.
        val connected = withTimeoutOrNull(timeoutMs) {
            connectionManager.state.first { state ->
                when (state) {
                    ConnectionState.Connected -> true
                    else -> false
                }
            }
            true
        } ?: false
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.waitForConnected.exit result=$connected finalState=${connectionManager.state.value} proxyId=${currentProxyId()}"
            )
        }
        return connected
    }

    /// Runs the post-registration steps for the current connection session: registers the handlers,
    /// syncs the machine, registers it for all time, notifies the web client and starts the timer service.
    fun performPostRegistrationIfNeeded(force: Boolean = false) {
        // The token, the saved machine, a current Connected session and a matching run id are all
        // required before any work starts. A missing one ends the run quietly.
        Timber.tag("SignalRService").i(
            "performPostRegistrationIfNeeded(force=%s) called. lastPostRegistrationProxyId=%s, currentProxyId=%s",
            force,
            lastPostRegistrationProxyId.get(),
            currentProxyId()
        )
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.performPostRegistration.enter force=$force lastPostRegistrationProxyId=${lastPostRegistrationProxyId.get()} currentProxyId=${currentProxyId()} state=${connectionManager.state.value} inProgress=${postRegistrationInProgress.get()}"
            )
        }

        // Only one post-registration run may own the job at a time; each run gets its own run id.
        val registrationJob = synchronized(postRegistrationJobLock) {
            if (!postRegistrationInProgress.compareAndSet(false, true)) {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.performPostRegistration.skip.inProgress proxyId=${currentProxyId()} force=$force"
                    )
                }
                Timber.tag("SignalRService").i(
                    "performPostRegistrationIfNeeded: another run already owns the job -> skipping"
                )
                return
            }

            val runId = postRegistrationRunId.incrementAndGet()
            // Started lazily, so the job is stored and its completion handler attached before it
            // can run. start() is called only after the lock is released.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.performPostRegistration.launch.enter runId=$runId force=$force state=${connectionManager.state.value} proxyId=${currentProxyId()}"
                    )
                }
                ensureActive()
                val token = SharedPreferencesManager.getValue("token")
                if (token.isNullOrBlank()) {
                    TestLog.w("SignalRService.performPostRegistration.skip.noToken")
                    Timber.tag("SignalRService").i("performPostRegistrationIfNeeded: no token -> skipping")
                    return@launch
                }
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i("SignalRService.performPostRegistration.token.ok length=${token.length}")
                }
                val savedMachine = MachineManager.getMachineData()
                ensureActive()
                if (savedMachine == null) {
                    TestLog.w("SignalRService.performPostRegistration.skip.noMachine")
                    Timber.tag("SignalRService").w("performPostRegistrationIfNeeded: no saved machine -> skipping")
                    return@launch
                }
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.performPostRegistration.machine.ok physical=${savedMachine.physicalAddress} title=${savedMachine.title} monitors=${savedMachine.monitors?.size}"
                    )
                }

                val registrationSession = connectionManager.session
                val proxyId = registrationSession?.proxyId ?: -1
                if (connectionManager.state.value != ConnectionState.Connected ||
                    registrationSession == null ||
                    !connectionManager.isCurrent(registrationSession) ||
                    postRegistrationRunId.get() != runId
                ) {
                    TestLog.w(
                        "SignalRService.performPostRegistration.skip.connectionNotReady state=${connectionManager.state.value} proxyId=$proxyId"
                    )
                    Timber.tag("SignalRService").w(
                        "performPostRegistrationIfNeeded: connection is not ready. state=%s, proxyId=%s",
                        connectionManager.state.value,
                        proxyId
                    )
                    return@launch
                }
                // Without force, a proxy that is already confirmed only has its ping loop checked.
                if (!force && lastPostRegistrationProxyId.get() == proxyId) {
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.skip.alreadyDone proxyId=$proxyId force=$force"
                        )
                    }
                    Timber.tag("SignalRService").i(
                        "performPostRegistrationIfNeeded: already done for proxyId=$proxyId -> skipping"
                    )
                    // Make sure the ping loop is still alive even if this run
                    // did not do the registration because it was marked as already done.
                    ensurePingLoop(registrationSession, "post-registration-already-done")
                    return@launch
                }

                try {
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.start proxyId=$proxyId force=$force state=${connectionManager.state.value}"
                        )
                    }
                    Timber.tag("SignalRService").i("performPostRegistrationIfNeeded: starting for proxyId=$proxyId")
                    // CONTRACT: registered handlers must exist only for the current physical
                    // SignalR connection/session before registerMachineAllTime is invoked.
                    registeredHandlersRegistered.set(false)
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.beforeRegisterHandlers proxyId=$proxyId"
                        )
                    }
                    if (!registerRegisteredHandlers()) {
                        TestLog.w(
                            "SignalRService.performPostRegistration.handlers.failed generation=${registrationSession.generation} proxyId=$proxyId"
                        )
                        if (connectionManager.isCurrent(registrationSession)) {
                            scheduleReconnect(
                                reason = "performPostRegistrationIfNeeded-handler-registration-failed",
                                forceRecreate = true,
                                resetRegistration = true
                            )
                        }
                        return@launch
                    }
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.afterRegisterHandlers proxyId=$proxyId"
                        )
                    }

                    // Sync the machine with the server before the final all-time registration,
                    // so registerMachineAllTime is not called with a stale local-only object first.
                    val registrationContext = coroutineContext
                    val syncedMachine = try {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.beforeSyncMachine proxyId=$proxyId physical=${savedMachine.physicalAddress}"
                            )
                        }
                        // A null result means the apply check failed, and this run stops. An
                        // exception falls back to the saved local machine so that registration can
                        // still go ahead.
                        syncMachineOnReconnect(savedMachine) {
                            registrationContext.isActive &&
                                postRegistrationRunId.get() == runId &&
                                postRegistrationInProgress.get() &&
                                connectionManager.isCurrent(registrationSession) &&
                                connectionManager.state.value == ConnectionState.Connected
                        } ?: run {
                            if (TestLog.verboseDiagnosticsEnabled) {
                                Timber.tag("TestTag").i(
                                    "SignalRService.performPostRegistration.stop.syncApplyStale runId=$runId generation=${registrationSession.generation} proxyId=$proxyId"
                                )
                            }
                            return@launch
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        TestLog.e(e, "SignalRService.performPostRegistration.syncMachine.error proxyId=$proxyId message=${e.message}")
                        Timber.tag("SignalRService").e(e, "syncMachineOnReconnect failed, will continue with local machine")
                        savedMachine
                    }
                    ensureActive()

                    if (postRegistrationRunId.get() != runId ||
                        !connectionManager.isCurrent(registrationSession) ||
                        connectionManager.state.value != ConnectionState.Connected
                    ) {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.stop.afterSyncStale runId=$runId generation=${registrationSession.generation} proxyId=$proxyId"
                            )
                        }
                        return@launch
                    }
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.afterSyncMachine proxyId=$proxyId physical=${syncedMachine.physicalAddress} monitors=${syncedMachine.monitors?.size}"
                        )
                    }

                    val registerFuture = try {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.beforeRegisterMachineAllTime proxyId=$proxyId state=${connectionManager.state.value}"
                            )
                        }
                        // Side effects are off, so the done callback only checks for staleness.
                        // The run-id check rejects an acknowledgement that belongs to a superseded
                        // run.
                        registerMachineAllTime(syncedMachine, false, registrationSession) {
                            postRegistrationRunId.get() == runId
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        TestLog.e(e, "SignalRService.performPostRegistration.registerMachineAllTime.invokeError proxyId=$proxyId message=${e.message}")
                        Timber.tag("SignalRService").e(e, "registerMachineAllTime invocation failed")
                        null
                    }
                    if (registerFuture == null) {
                        TestLog.w("SignalRService.performPostRegistration.registerMachineAllTime.null proxyId=$proxyId")
                        if (connectionManager.isCurrent(registrationSession)) {
                            Timber.tag("SignalRService").w(
                                "performPostRegistrationIfNeeded: registerMachineAllTime returned null -> scheduling forced reconnect"
                            )
                            scheduleReconnect(
                                reason = "performPostRegistrationIfNeeded-result-null",
                                forceRecreate = true,
                                resetRegistration = true
                            )
                        } else if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.resultNull.stale generation=${registrationSession.generation} proxyId=$proxyId"
                            )
                        }
                        return@launch
                    }

                    try {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.registerFuture.await.before proxyId=$proxyId timeoutMs=8000 state=${connectionManager.state.value}"
                            )
                        }
                        // Waits up to REGISTER_TO_ANDROID_GROUP_TIMEOUT_MS, which is 8 seconds,
                        // for the server's acknowledgement.
                        registerFuture.await(REGISTER_TO_ANDROID_GROUP_TIMEOUT_MS)
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.registerFuture.await.after proxyId=$proxyId state=${connectionManager.state.value} currentProxy=${currentProxyId()}"
                            )
                        }
                        Timber.tag("SignalRService").i("performPostRegistrationIfNeeded: registerMachineAllTime completed successfully")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // An error that belongs to a superseded run or a stale session is ignored,
                        // and no reconnect is scheduled for it.
                        if (postRegistrationRunId.get() != runId || !connectionManager.isCurrent(registrationSession)) {
                            if (TestLog.verboseDiagnosticsEnabled) {
                                Timber.tag("TestTag").i(
                                    "SignalRService.performPostRegistration.registerResult.staleErrorIgnored runId=$runId generation=${registrationSession.generation} proxyId=$proxyId errorType=${e.javaClass.simpleName}"
                                )
                            }
                            return@launch
                        }
                        TestLog.e(
                            e,
                            "SignalRService.performPostRegistration.registerFuture.await.error proxyId=$proxyId errorType=${e.javaClass.name} message=${e.message} state=${connectionManager.state.value} currentProxy=${currentProxyId()}"
                        )
                        Timber.tag("SignalRService").e(e, "performPostRegistrationIfNeeded: registration await failed/timed out -> scheduling forced reconnect")
                        // Clearing the confirmation markers makes health and network checks treat
                        // this proxy as unregistered until a new post-registration succeeds.
                        if (connectionManager.isCurrent(registrationSession)) {
                            lastPostRegistrationProxyId.set(-1)
                            lastAndroidGroupRegistrationAtMs.set(0L)
                            scheduleReconnect(
                                reason = "performPostRegistrationIfNeeded-result-error",
                                forceRecreate = true,
                                resetRegistration = true
                            )
                        }
                        return@launch
                    }

                    ensureActive()
                    if (postRegistrationRunId.get() != runId ||
                        !connectionManager.isCurrent(registrationSession) ||
                        connectionManager.state.value != ConnectionState.Connected
                    ) {
                        TestLog.w(
                            "SignalRService.performPostRegistration.staleOrDisconnectedAfterAck expectedProxy=$proxyId actualProxy=${currentProxyId()} state=${connectionManager.state.value}"
                        )
                        Timber.tag("SignalRService").w(
                            "performPostRegistrationIfNeeded: registration ACK arrived for stale proxy. expected=%s, actual=%s, state=%s",
                            proxyId,
                            currentProxyId(),
                            connectionManager.state.value
                        )
                        return@launch
                    }

                    // The commit happens under postRegistrationJobLock. recreateScope and
                    // resetConnectionRuntimeMarkers increase the run id under the same lock, so a
                    // run they have made stale can never write the confirmation.
                    val committed = synchronized(postRegistrationJobLock) {
                        if (postRegistrationRunId.get() == runId &&
                            postRegistrationInProgress.get() &&
                            connectionManager.isCurrent(registrationSession) &&
                            connectionManager.state.value == ConnectionState.Connected
                        ) {
                            lastPostRegistrationProxyId.set(proxyId)
                            lastAndroidGroupRegistrationAtMs.set(SystemClock.elapsedRealtime())
                            setRecoveryMode(RecoveryMode.REGISTERED, "performPostRegistrationIfNeeded success for proxyId=$proxyId")
                            ensurePingLoop(registrationSession, reason = "post-registration-success")
                            true
                        } else {
                            false
                        }
                    }
                    if (!committed) {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.commitRejected runId=$runId generation=${registrationSession.generation} proxyId=$proxyId"
                            )
                        }
                        return@launch
                    }

                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.success proxyId=$proxyId state=${connectionManager.state.value} lastPostRegistrationProxyId=${lastPostRegistrationProxyId.get()}"
                        )
                    }

                    ensureActive()
                    if (postRegistrationRunId.get() != runId ||
                        !connectionManager.isCurrent(registrationSession)
                    ) {
                        return@launch
                    }
                    // The web-client notification and the timer start are best effort. Their
                    // failures are logged and do not undo the commit.
                    val mac = SharedPreferencesManager.getValue("physicalAddress")
                    val auth = "Bearer ${SharedPreferencesManager.getValue("token")}"
                    try {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.beforeNotifyWebClient mac=$mac proxyId=$proxyId"
                            )
                        }
                        notifyWebClient(mac, auth)
                        ensureActive()
                        if (postRegistrationRunId.get() == runId &&
                            connectionManager.isCurrent(registrationSession)
                        ) {
                            if (TestLog.verboseDiagnosticsEnabled) {
                                Timber.tag("TestTag").i(
                                    "SignalRService.performPostRegistration.afterNotifyWebClient mac=$mac proxyId=$proxyId"
                                )
                            }
                            Timber.tag("SignalRService").i("performPostRegistrationIfNeeded: notifyWebClient succeeded")
                        } else {
                            if (TestLog.verboseDiagnosticsEnabled) {
                                Timber.tag("TestTag").i(
                                    "SignalRService.performPostRegistration.stop.afterNotifyStale runId=$runId generation=${registrationSession.generation} proxyId=$proxyId"
                                )
                            }
                            return@launch
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        TestLog.e(e, "SignalRService.performPostRegistration.notifyWebClient.error mac=$mac proxyId=$proxyId message=${e.message}")
                        Timber.tag("SignalRService").e(e, "performPostRegistrationIfNeeded: notifyWebClient failed (will continue)")
                    }

                    ensureActive()
                    if (postRegistrationRunId.get() != runId ||
                        !connectionManager.isCurrent(registrationSession)
                    ) {
                        return@launch
                    }

                    try {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.beforeStartTimerService proxyId=$proxyId"
                            )
                        }
                        startTimerServiceIfNeeded()
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.afterStartTimerService proxyId=$proxyId"
                            )
                        }
                        Timber.tag("SignalRService").i("performPostRegistrationIfNeeded: started TimerService")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        TestLog.e(e, "SignalRService.performPostRegistration.startTimerService.error proxyId=$proxyId message=${e.message}")
                        Timber.tag("SignalRService").e(e, "performPostRegistrationIfNeeded: startTimerServiceIfNeeded failed")
                    }
                } finally {
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.finally runId=$runId force=$force proxyId=$proxyId state=${connectionManager.state.value} currentProxy=${currentProxyId()}"
                        )
                    }
                }
            }

            postRegistrationJob = job
            // Only the run that still owns the job clears the ownership markers, so a newer run's
            // in-progress flag is left alone.
            job.invokeOnCompletion { cause ->
                synchronized(postRegistrationJobLock) {
                    if (postRegistrationRunId.get() == runId && postRegistrationJob === job) {
                        postRegistrationJob = null
                        postRegistrationInProgress.set(false)
                    }
                }
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.performPostRegistration.completed runId=$runId cancelled=${job.isCancelled} cause=${cause?.javaClass?.simpleName}"
                    )
                }
            }
            job
        }
        // Started outside the lock, so the job body never runs while the lock is held.
        registrationJob.start()
    }

    // Per-connection / handshake scoped group registration refresh, throttled to once a minute unless forced.
    private fun refreshAndroidGroupRegistrationIfDue(reason: String, force: Boolean = false) {
        // Skipped unless the current session is Connected. A proxy that is not confirmed gets the
        // full post-registration instead of a refresh.
        val registrationSession = connectionManager.session
        val proxyId = registrationSession?.proxyId ?: -1
        if (connectionManager.state.value != ConnectionState.Connected || registrationSession == null || !connectionManager.isCurrent(registrationSession)) {
            Timber.tag(TAG).i("refreshAndroidGroupRegistrationIfDue: skipped. reason=%s, force=%s, state=%s, proxyId=%s", reason, force, connectionManager.state.value, proxyId)
            return
        }

        // Tie Android group registration to the current SignalR handshake:
        // a proxyId that has not been registered yet needs the full post-registration.
        if (lastPostRegistrationProxyId.get() != proxyId) {
            Timber.tag(TAG).w("refreshAndroidGroupRegistrationIfDue: proxyId=%s is not registered -> running post-registration. reason=%s", proxyId, reason)
            performPostRegistrationIfNeeded(force = false)
            return
        }

        // For example, a last registration at 100000 ms and now at 130000 ms give 30000 ms
        // elapsed. That is under the 60000 ms interval, so without force the refresh is skipped.
        val last = lastAndroidGroupRegistrationAtMs.get()
        val elapsed = SystemClock.elapsedRealtime() - last
        if (!force && last > 0L && elapsed < ANDROID_GROUP_REAFFIRM_INTERVAL_MS) {
            Timber.tag(TAG).i("refreshAndroidGroupRegistrationIfDue: skipped. reason=%s, elapsedMs=%s", reason, elapsed)
            return
        }

        // Only one refresh runs at a time. Its finally clears the flag only while its run id is
        // still the latest.
        if (!androidGroupRefreshInProgress.compareAndSet(false, true)) {
            Timber.tag(TAG).i("refreshAndroidGroupRegistrationIfDue: refresh already in progress. reason=%s", reason)
            return
        }
        val refreshRunId = androidGroupRefreshRunId.incrementAndGet()
        androidGroupRefreshJob = scope.launch {
            var registerResult: CancellableSignalRInvocation? = null
            try {
                val machine = MachineManager.getMachineData()
                coroutineContext.ensureActive()
                if (machine == null) {
                    Timber.tag(TAG).w("refreshAndroidGroupRegistrationIfDue: no saved machine -> skipping")
                    return@launch
                }
                if (androidGroupRefreshRunId.get() != refreshRunId || !connectionManager.isCurrent(registrationSession) || connectionManager.state.value != ConnectionState.Connected) {
                    Timber.tag(TAG).w("refreshAndroidGroupRegistrationIfDue: stale before invoke. expected=%s, actual=%s, state=%s", proxyId, currentProxyId(), connectionManager.state.value)
                    return@launch
                }

                Timber.tag(TAG).i("refreshAndroidGroupRegistrationIfDue: reaffirming Android group. reason=%s, force=%s, proxyId=%s", reason, force, proxyId)
                registerResult = try {
                    // Side effects are off: a refresh only re-sends the saved machine and does not
                    // prepare playlists or set flags.
                    registerMachineAllTime(machine, runSideEffects = false, registrationSession) {
                        androidGroupRefreshRunId.get() == refreshRunId
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "refreshAndroidGroupRegistrationIfDue: invoke failed")
                    null
                }

                if (registerResult == null) {
                    if (androidGroupRefreshRunId.get() == refreshRunId && connectionManager.isCurrent(registrationSession)) {
                        scheduleReconnect("refreshAndroidGroupRegistrationIfDue-result-null-$reason", forceRecreate = true, resetRegistration = true)
                    }
                    return@launch
                }

                try {
                    registerResult.await(REGISTER_TO_ANDROID_GROUP_TIMEOUT_MS)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "refreshAndroidGroupRegistrationIfDue: registration refresh failed/timed out")
                    if (androidGroupRefreshRunId.get() == refreshRunId && connectionManager.isCurrent(registrationSession)) {
                        lastPostRegistrationProxyId.set(-1)
                        lastAndroidGroupRegistrationAtMs.set(0L)
                        scheduleReconnect("refreshAndroidGroupRegistrationIfDue-result-error-$reason", forceRecreate = true, resetRegistration = true)
                    }
                    return@launch
                }

                // Re-check the run and session after the ACK before recording the registration.
                coroutineContext.ensureActive()
                if (androidGroupRefreshRunId.get() != refreshRunId || !connectionManager.isCurrent(registrationSession) || connectionManager.state.value != ConnectionState.Connected) {
                    Timber.tag(TAG).w("refreshAndroidGroupRegistrationIfDue: ACK for stale proxy. expected=%s, actual=%s, state=%s", proxyId, currentProxyId(), connectionManager.state.value)
                    return@launch
                }
                // Recording the proxy and the time resets the 60-second throttle and confirms the
                // proxy for the ping loop's restart check.
                lastPostRegistrationProxyId.set(proxyId)
                lastAndroidGroupRegistrationAtMs.set(SystemClock.elapsedRealtime())
                ensurePingLoop(registrationSession, "group-refresh-success")
                Timber.tag(TAG).i("refreshAndroidGroupRegistrationIfDue: success. reason=%s, proxyId=%s", reason, proxyId)
            } finally {
                // A newer run or a reset has taken over when the id differs, and then its flag and
                // job are left alone.
                if (androidGroupRefreshRunId.get() == refreshRunId) {
                    androidGroupRefreshInProgress.set(false)
                    androidGroupRefreshJob = null
                }
            }
        }
    }

    @Suppress("DEPRICATION")
    private fun removeFolderIfPlaylistNotInSchedule(previousPlaylistId: Int?, previousPlaylistTitle: String?){
        // A null title becomes empty, and removeFolderWithFiles ignores an empty title.
        val isPlaylistBeingInSchedules = UnitOfWork().schedulesRepository.hasPlaylistInSchedules(previousPlaylistId)
        if(!isPlaylistBeingInSchedules) {
            removeFolderWithFiles(previousPlaylistTitle.orEmpty())
        }
    }

    private fun handleScreenStatusWhenScheduleNotPlaying(){
        // Schedule, manuel ya da gecikmeli başlatma oynatılıyorsa durumu düşürme
        val isPlaylistPlaying = shouldKeepScheduleOrManualPlayback()
        // Both the current and the previous status become Waiting, and only when nothing must keep
        // playing.
        if(!isPlaylistPlaying){
            SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Waiting)
            SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Waiting)
        }
    }

    /**
     * Playback is kept for a playing schedule, or for a ManualStart or DelayedStart source.
     */
    private fun shouldKeepScheduleOrManualPlayback(): Boolean {
        val playbackSource = SharedPreferencesManager.getPlaybackSource()
        val shouldKeep = SharedPreferencesManager.getIsSchedulePlaying() ||
            playbackSource == PlaybackSource.ManualStart || 
            playbackSource == PlaybackSource.DelayedStart
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("SignalRService.shouldKeepScheduleOrManualPlayback source=$playbackSource result=$shouldKeep")
        }
        return shouldKeep
    }

    /**
     * Replaces the playing playlist and posts UpdatePlaylistDataDynamicEvent only while the screen
     * is Playing, the ids match and a playlist is given. Two null ids count as matching.
     */
    private fun postPlaylistUpdateIfPlaying(newPlaylistId: Int?, playingPlaylistId: Int?, assignedPlaylist: Playlist?) {
        val isPlaylistUnchanged = (newPlaylistId == playingPlaylistId)
        val isPlaying = SharedPreferencesManager.getScreenContentStatus() == ScreenContentStatus.Playing
        if (isPlaying && isPlaylistUnchanged && assignedPlaylist != null) {
            // Mevcut oynat\u0131lan playlist\u2019i g\u00fcncelle ve UI\u2019yi yenile
            SharedPreferencesManager.savePlayingPlaylist(assignedPlaylist)
            EventBus.getDefault().post(UpdatePlaylistDataDynamicEvent())
        } else if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.postPlaylistUpdateIfPlaying skipped newPlaylistId=$newPlaylistId " +
                    "playingPlaylistId=$playingPlaylistId isPlaylistUnchanged=$isPlaylistUnchanged isPlaying=$isPlaying"
            )
        }
    }

    /**
     * Called from the preparation callback of an assigned playlist. Only a Playing screen is
     * changed. Scheduled playback checks the stored schedule, and other playback requires the
     * playing playlist id to equal the updated one.
     */
    private fun refreshCurrentPlaybackAfterPlaylistUpdate(updatedPlaylist: Playlist) {
        // Sadece Playing durumunda işle
        val status = SharedPreferencesManager.getScreenContentStatus()
        val isPlaying = status == ScreenContentStatus.Playing
        val isScheduled = SharedPreferencesManager.getIsSchedulePlaying()
        val playingPlaylist = SharedPreferencesManager.getPlayingPlaylist()
        val playingPlaylistId = playingPlaylist?.id

        Timber.tag(TAG).i(
            "refreshCurrentPlaybackAfterPlaylistUpdate(): updatedPlaylistId=%s, status=%s, isPlaying=%s, isSchedulePlaying=%s, playingPlaylistId=%s, updatedItems=%s",
            updatedPlaylist.id,
            status,
            isPlaying,
            isScheduled,
            playingPlaylistId,
            updatedPlaylist.playlistItemsLog(),
        )

        if (!isPlaying) {
            Timber.tag(TAG).i("refreshCurrentPlaybackAfterPlaylistUpdate(): skipped because screen is not Playing")
            return
        }

        if (isScheduled) {
            refreshCurrentScheduledPlaybackAfterPlaylistUpdate(updatedPlaylist)
        } else {
            // Normal (schedule olmayan) oynatmada oynanan ID güncellenenle eşleşmeli
            val updatedId = updatedPlaylist.id
            if (playingPlaylistId == null || playingPlaylistId != updatedId) {
                Timber.tag(TAG).i(
                    "refreshCurrentPlaybackAfterPlaylistUpdate(): normal playlist skipped, updatedPlaylistId=%s, playingPlaylistId=%s",
                    updatedPlaylist.id,
                    playingPlaylistId,
                )
                return
            }
            // Oynatılan playlist'in güncel halini kaydet ve UI'yi yenile
            SharedPreferencesManager.savePlayingPlaylist(updatedPlaylist)
            Timber.tag(TAG).i(
                "refreshCurrentPlaybackAfterPlaylistUpdate(): normal playlist refreshed, playlistId=%s, items=%s",
                updatedPlaylist.id,
                updatedPlaylist.playlistItemsLog(),
            )
            EventBus.getDefault().post(UpdatePlaylistDataDynamicEvent())
        }
    }

    private val logTag = "SignalRService"
    /**
     * Matches when either the schedule's playlistId or its nested playlist's id equals the updated
     * playlist. The stored schedule, the playing playlist and its title are then replaced
     * together, and the UI event is posted.
     */
    private fun refreshCurrentScheduledPlaybackAfterPlaylistUpdate(updatedPlaylist: Playlist) {
        val schedulePlayList = SharedPreferencesManager.getValue(SCHEDULE_PLAY_LIST_KEY)
        if (schedulePlayList.isBlank()) {
            Timber.tag(logTag).w("refreshCurrentScheduledPlaybackAfterPlaylistUpdate(): skipped, SchedulePlayList is empty")
            return
        }

        val schedulePlayListObject = runCatching {
            Gson().fromJson(schedulePlayList, Schedule::class.java)
        }.getOrNull()

        if (schedulePlayListObject == null) {
            Timber.tag(logTag).w("refreshCurrentScheduledPlaybackAfterPlaylistUpdate(): skipped, failed to parse SchedulePlayList")
            return
        }

        val scheduledPlaylistId = schedulePlayListObject.playlistId
        val scheduledNestedPlaylistId = schedulePlayListObject.playlist.id
        val matchesByShortId = scheduledPlaylistId == updatedPlaylist.id
        val matchesByNestedId = scheduledNestedPlaylistId == updatedPlaylist.id
        val isCurrentScheduledPlaylist = matchesByShortId || matchesByNestedId
        Timber.tag(logTag).i(
            "refreshCurrentScheduledPlaybackAfterPlaylistUpdate(): " +
                    "scheduleId=${schedulePlayListObject.id}, " +
                    "schedulePlaylistId=$scheduledPlaylistId, " +
                    "scheduleNestedPlaylistId=$scheduledNestedPlaylistId, " +
                    "updatedPlaylistId=${updatedPlaylist.id}, " +
                    "isCurrentScheduledPlaylist=$isCurrentScheduledPlaylist, " +
                    "scheduleItemsBefore=${schedulePlayListObject.playlist.playlistItemsLog()}, " +
                    "updatedItems=${updatedPlaylist.playlistItemsLog()}"
        )

        if (!isCurrentScheduledPlaylist) {
            Timber.tag(logTag).i("refreshCurrentScheduledPlaybackAfterPlaylistUpdate(): skipped, updated playlist is not current scheduled playlist")
            return
        }

        schedulePlayListObject.playlistId = updatedPlaylist.id
        schedulePlayListObject.playlist = updatedPlaylist
        SharedPreferencesManager.saveValue(SCHEDULE_PLAY_LIST_KEY, Gson().toJson(schedulePlayListObject))
        SharedPreferencesManager.savePlayingPlaylist(updatedPlaylist)
        SharedPreferencesManager.savePlayingPlaylistTitle(updatedPlaylist.playlistTitle)
        Timber.tag(logTag).i(
            "refreshCurrentScheduledPlaybackAfterPlaylistUpdate(): " +
                    "SchedulePlayList refreshed, " +
                    "scheduleId=${schedulePlayListObject.id}, " +
                    "playlistId=${updatedPlaylist.id}, " +
                    "items=${updatedPlaylist.playlistItemsLog()}"
        )

        EventBus.getDefault().post(UpdatePlaylistDataDynamicEvent())
        Timber.tag(logTag).i("refreshCurrentScheduledPlaybackAfterPlaylistUpdate(): UpdatePlaylistDataDynamicEvent posted")
    }

    /**
     * For example, items at position 2 titled B and position 1 titled A give [1:A, 2:B]. A null
     * playlist or a null item list gives null.
     */
    private fun Playlist?.playlistItemsLog(): String {
        return this?.playlistItems
            ?.sortedBy { it.position }
            ?.joinToString(prefix = "[", postfix = "]") { item ->
                "${item.position}:${item.playlistItemTitle}"
            }
            ?: "null"
    }

    /**
     * Only the frame whose screenId equals the package's screenId is renamed. requireNotNull
     * throws before anything is written when the package has no title.
     */
    private fun updateScreenFramesOnRename(cscp: ChangeScreenCommandPackage) {
        updatePreference("monitor_title", requireNotNull(cscp.screen.title))
        val screenFramesJson = SharedPreferencesManager.getValue("screenFrames")
        val jsonActions = SyncService as JSONActions<MachineSynchPackage>
        val screenFramesContainer = Gson().fromJson<ScreenFramesContainer>(
            screenFramesJson,
            object : TypeToken<ScreenFramesContainer>() {}.type
        )

        val updatedScreenFramesContainer =
            screenFramesContainer.copy(screens = screenFramesContainer.screens?.map { screen ->
                if (screen.screenId == cscp.screenId) {
                    val updatedScreen = screen.copy(screenName = cscp.screen.title)
                    updatedScreen
                } else {
                    screen
                }
            })

        // Save the updated data back to SharedPreferences
        val updatedJson = Gson().toJson(updatedScreenFramesContainer)

        updatePreference("screenFrames", updatedJson)
    }

    /**
     * Looks for a folder named after the playlist title inside a fixed client subfolder of the
     * app's external files directory, and deletes it when found. An empty title does nothing.
     */
    fun removeFolderWithFiles(oldPlaylistTitle: String) {
        Timber.tag("SignalRService").i("removeFolderWithFiles() oldPlaylistTitle=${oldPlaylistTitle}")
        if (oldPlaylistTitle.isNotEmpty()) {
            val clientRelativeFolder = File(
                MawiOriginApp.appContext.getExternalFilesDir(null)?.absolutePath,
                "GreenwareTechnologies"
            )
            val clientDirectory = clientRelativeFolder.resolve("tv-client").path
            val existingFolder =
                DirectoryHelper.findFolder(clientDirectory, oldPlaylistTitle)
            existingFolder?.let { DirectoryHelper.deleteFolder(it) }
        }

    }

    /**
     * Stores both the assigned id and the full playlist from the package, so later reads of either
     * agree.
     */
    private fun updatePlaylistData(cscp: ChangeScreenCommandPackage?) {
        if (cscp == null) {
            TestLog.w("SignalRService.updatePlaylistData skipped: cscp=null")
            return
        }
        SharedPreferencesManager.saveAssignedPlaylistId(cscp.screen.assignedPlaylistId)
        SharedPreferencesManager.saveAssignedPlaylist(cscp.screen.assignedPlaylist)
    }

    /**
     * Stored as the text true, which is how boolean preferences are written here.
     */
    private fun savePairingCompletedFlag() {
        Timber.tag(logTag).i(
            "savePairingCompletedFlag(): writing isRegisteredAndroidGroup=true, currentProxyId=%s, recoveryMode=%s",
            currentProxyId(),
            recoveryMode.value
        )
        SharedPreferencesManager.saveValue("isRegisteredAndroidGroup", true.toString())
        Timber.tag(logTag).i("savePairingCompletedFlag(): saved isRegisteredAndroidGroup=true")
    }

    /**
     * Invokes RegisterToAndroidGroup with the machine on expectedSession's proxy and returns the
     * attached invocation for the caller to await. It returns null when the session is stale, not
     * Connected, or no longer the expected run. The done callback ignores an acknowledgement that
     * arrives after the session or run changed. With runSideEffects, the machine is saved first,
     * and on acknowledgement the mode becomes REGISTERED, the assigned and stored schedule
     * playlists are prepared, and the pairing flag is saved.
     */
    internal fun registerMachineAllTime(
        machine: Machine,
        runSideEffects: Boolean = true,
        expectedSession: ConnectionSession? = connectionManager.session,
        isExpectedRun: () -> Boolean = { true },
    ): CancellableSignalRInvocation? {
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.registerMachineAllTime.enter machinePhysical=${machine.physicalAddress} title=${machine.title} monitors=${machine.monitors?.size} runSideEffects=$runSideEffects state=${connectionManager.state.value} proxyId=${currentProxyId()}"
            )
        }
        if (expectedSession == null || !connectionManager.isCurrent(expectedSession) ||
            connectionManager.state.value != ConnectionState.Connected || !isExpectedRun()
        ) {
            TestLog.w(
                "SignalRService.registerMachineAllTime.skip.staleSession expectedGeneration=${expectedSession?.generation} expectedProxy=${expectedSession?.proxyId} currentGeneration=${connectionManager.session?.generation} currentProxy=${currentProxyId()} state=${connectionManager.state.value}"
            )
            return null
        }
        if (runSideEffects) {
            MachineManager.saveMachineData(machine)
        }
        Timber.tag(logTag).d("registerMachineAllTime() updatedMachine = $machine")
        val invokeProxyId = expectedSession.proxyId
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.registerMachineAllTime.beforeInvoke method=$REGISTER_TO_ANDROID_GROUP generation=${expectedSession.generation} invokeProxyId=$invokeProxyId recoveryMode=${recoveryMode.value} state=${connectionManager.state.value}"
            )
        }
        Timber.tag(logTag).i(
            "registerMachineAllTime(): invoking REGISTER_TO_ANDROID_GROUP. proxyId=%s, recoveryMode=%s, runSideEffects=%s",
            invokeProxyId,
            recoveryMode.value,
            runSideEffects
        )
        val registerFuture = expectedSession.proxy.invoke(REGISTER_TO_ANDROID_GROUP, machine)
        val registerResult = CancellableSignalRInvocation.attach(
            registerFuture,
            onDone = {
                val currentProxy = currentProxyId()
                val staleAck = !connectionManager.isCurrent(expectedSession) ||
                        connectionManager.state.value != ConnectionState.Connected || !isExpectedRun()
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.registerMachineAllTime.done generation=${expectedSession.generation} invokeProxyId=$invokeProxyId currentProxyId=$currentProxy stale=$staleAck state=${connectionManager.state.value} recoveryBefore=${recoveryMode.value}"
                    )
                }
                Timber.tag(logTag).i(
                    "registerMachineAllTime.done: server acknowledged REGISTER_TO_ANDROID_GROUP. invokeProxyId=%s, currentProxyId=%s, stale=%s, recoveryMode(before)=%s",
                    invokeProxyId,
                    currentProxy,
                    staleAck,
                    recoveryMode.value
                )

                if (staleAck) {
                    TestLog.w(
                        "SignalRService.registerMachineAllTime.done.staleAckIgnored invokeProxyId=$invokeProxyId currentProxyId=$currentProxy state=${connectionManager.state.value}"
                    )
                    Timber.tag(logTag).w(
                        "registerMachineAllTime.done: ignoring stale ACK. invokeProxyId=%s, currentProxyId=%s, state=%s",
                        invokeProxyId,
                        currentProxy,
                        connectionManager.state.value
                    )
                    return@attach false
                }

                if (runSideEffects) {
                    setRecoveryMode(
                        RecoveryMode.REGISTERED,
                        "registerMachineAllTime.done acknowledged by server"
                    )

                    val isSchedulePlaying = SharedPreferencesManager.isSchedulePlaying
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.registerMachineAllTime.done.sideEffects isSchedulePlaying=$isSchedulePlaying monitors=${machine.monitors?.size}"
                        )
                    }
                    SharedPreferencesManager.assignedPlaylist?.let {
                        prepareAssignedPlaylist(it)
                    }
                    val schedules = UnitOfWork().schedulesRepository.getAll()
                    prepareSchedulePlaylists(schedules)
                    savePairingCompletedFlag()
                }

                Timber.tag(logTag).i(
                    "registerMachineAllTime.done: completed. proxyId=%s, recoveryMode(after)=%s, runSideEffects=%s",
                    currentProxyId(),
                    recoveryMode.value,
                    runSideEffects
                )
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.registerMachineAllTime.done.completed proxyId=${currentProxyId()} recoveryAfter=${recoveryMode.value} runSideEffects=$runSideEffects"
                    )
                }
                true
            },
            onError = { ex ->
                TestLog.e(
                    ex,
                    "SignalRService.registerMachineAllTime.onError invokeProxyId=$invokeProxyId currentProxyId=${currentProxyId()} recoveryMode=${recoveryMode.value} state=${connectionManager.state.value} errorType=${ex::class.java.name} message=${ex.message}"
                )
                Timber.tag(logTag).e(
                    ex,
                    "registerMachineAllTime.onError: REGISTER_TO_ANDROID_GROUP failed. invokeProxyId=%s, currentProxyId=%s, recoveryMode=%s",
                    invokeProxyId,
                    currentProxyId(),
                    recoveryMode.value
                )
            }
        )
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.registerMachineAllTime.afterInvoke futureId=${System.identityHashCode(registerFuture)} invokeProxyId=$invokeProxyId state=${connectionManager.state.value}"
            )
        }
        return registerResult
    }

    /**
     * Gson writes a null notification object as the text null, and that text is passed to the
     * timer service.
     */
    internal fun startTimerServiceIfNeeded() {
        Timber.tag(TAG).i("startTimerServiceIfNeeded()")

        val notificationObject = getNotificationObject()
        TimerManager.startService(
            MawiOriginApp.appContext,
            Gson().toJson(notificationObject)
        )
    }

    /**
     * Stores the monitor and the machine one after the other, with no check that they belong
     * together.
     */
    internal fun saveData(monitor: Monitor, machine: Machine) {
        MonitorManager.saveMonitorData(monitor)
        MachineManager.saveMachineData(machine)
    }

    /**
     * Builds the status package for this screen. It uses the stored monitor id, or a new one when
     * none is stored. The playlist id comes from the first playlist item, or from the assigned
     * playlist. It adds the reported content status and the last snapshot image. The screen list
     * is also saved as ClientScreens. Any exception is reported with Crashes.trackError and gives
     * null.
     */
    fun getNotificationObject(): ScreenFramesContainer? {
        Timber.tag(TAG).i("getNotificationObject() called. Current monitor title = ${DeviceHelper.getTvMonitorTitle()}")

        var result: ScreenFramesContainer? = null

        try {
            val monitorId = MonitorManager.getMonitorId().takeIf { it.isNotEmpty() }
                ?: MonitorManager.buildNewMonitorId()

            val playlistItemsData = PlaylistItemsManager.getPlaylistItemsData()
            val assignedPlaylist = PlaylistItemsManager.getAssignedPlaylistsData()
            val currentItem = playlistItemsData?.firstOrNull()
            val playingPlaylistIdFromItems = currentItem?.playlistId
            val playingPlaylistId = playingPlaylistIdFromItems ?: assignedPlaylist?.id

            val playlistSummary = playlistItemsData?.map { item ->
                "${item.id}:${item.playlistId}:${item.playlistItemTitle}"
            }

            val currentClientScreen: ClientScreen = ClientScreen(
                screenId = monitorId,
                screenName = DeviceHelper.getTvMonitorTitle(),
                screenContentStatus = fileLoader.reportedContentStatus(ScreenContentStatus.Waiting),
                screenContentMode = ScreenContentMode.None,
                image = SnapshotHolder.getLastImage(),
                playlistId = playingPlaylistId,
                appTimeLeft = "00:00:00"
            )

            saveClientScreens(listOf(currentClientScreen))

            result = ScreenFramesContainer(
                screens = listOf(currentClientScreen),
                machinePhysicalAddress = SharedPreferencesManager.getValue("physicalAddress"),
                machineName = SharedPreferencesManager.getValue("locationName")
            )
        } catch (ex: Exception) {
            Crashes.trackError(ex)
            Timber.e("Some error while getting screen notification object%s", ex.localizedMessage)
        }

        return result
    }

    /**
     * The screens are kept both as stored JSON and in GlobalProperties, so readers of either
     * source see the same list.
     */
    private fun saveClientScreens(clientScreens: List<ClientScreen>) {
        val clientScreensJson = Gson().toJson(clientScreens)
        updatePreference("ClientScreens", clientScreensJson)
        GlobalProperties.clientScreens = clientScreens
    }

    /**
     * toString stores a null value as the text null in preferences, while UserProperties keeps the
     * real null.
     */
    private fun saveUserData(userName: String?, locationName: String?, privateKey: String?) {
        updatePreference("userName", userName.toString())
        updatePreference("locationName", locationName.toString())
        updatePreference("privateKey", privateKey.toString())

        UserProperties.userName = userName
        UserProperties.locationName = locationName
        UserProperties.privateKey = privateKey
    }

    /**
     * Runs one coalesced check of the connection. When Connected with a current session and
     * REGISTERED, it forces post-registration if the proxy is not confirmed, and otherwise runs an
     * inbound probe. Disconnected or Reconnecting schedules a forced reconnect unless the mode is
     * NONE. Connecting only waits. A stored token restores REGISTERED first, and triggers after
     * the service job has ended are ignored.
     */
    fun requestRecoveryCheck(reason: String) {
        restorePersistedRecoveryModeIfNeeded(reason)

        val initialSession = connectionManager.session
        val initialNow = SystemClock.elapsedRealtime()
        val initialInboundAgeMs = elapsedAgeMs(lastInboundSignalAtElapsedMs.get(), initialNow)

        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "$LOG_PREFIX trigger reason=$reason mode=${recoveryMode.value} state=${connectionManager.state.value} generation=${initialSession?.generation} proxyId=${initialSession?.proxyId} inboundAgeMs=$initialInboundAgeMs reconnecting=${reconnecting.get()}"
            )
        }

        if (!serviceJob.isActive) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i("$LOG_PREFIX trigger_ignored_inactive_scope reason=$reason")
            }
            return
        }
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
                        if (session == null || !connectionManager.isCurrent(session)) {
                            TestLog.w("$LOG_PREFIX connected_without_current_session reason=$reason")
                            scheduleReconnect("recovery-check-no-current-session-$reason", forceRecreate = true, resetRegistration = true)
                            return@launch
                        }

                        if (recoveryMode.value != RecoveryMode.REGISTERED) {
                            if (TestLog.verboseDiagnosticsEnabled) {
                                Timber.tag("TestTag").i("$LOG_PREFIX probe_skipped_not_registered reason=$reason mode=${recoveryMode.value}")
                            }
                            return@launch
                        }

                        if (lastPostRegistrationProxyId.get() != session.proxyId) {
                            TestLog.w("$LOG_PREFIX registration_missing reason=$reason generation=${session.generation} proxyId=${session.proxyId}")
                            performPostRegistrationIfNeeded(force = true)
                            return@launch
                        }

                        val healthy = runInboundHealthProbe(session, "recovery-$reason")
                        if (healthy) {
                            ensurePingLoop(session, "recovery-$reason")
                        }
                    }

                    ConnectionState.Disconnected, ConnectionState.Reconnecting -> {
                        if (recoveryMode.value != RecoveryMode.NONE) {
                            scheduleReconnect("recovery-check-$reason-${connectionManager.state.value}", forceRecreate = true, resetRegistration = true)
                        }
                    }

                    ConnectionState.Connecting -> {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i("$LOG_PREFIX connecting_wait reason=$reason")
                        }
                    }
                }
            } finally {
                recoveryCheckInProgress.set(false)
            }
        }

        // Also clears the flag here, which covers a job that is cancelled before its body runs,
        // when the finally never executes.
        recoveryJob.invokeOnCompletion {
            recoveryCheckInProgress.set(false)
        }
    }

    /**
     * Only NONE is upgraded. A token read that fails counts as no token.
     */
    private fun restorePersistedRecoveryModeIfNeeded(reason: String) {
        if (recoveryMode.value != RecoveryMode.NONE) return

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

  // Starts the health ping loop for the current connection unless one is already
  // running for it. The loop probes inbound traffic every 4 s and restarts itself
  // when it ends while the connection is still current and connected.
  internal fun ensurePingLoop(connectionSession: ConnectionSession, reason: String) {
    synchronized(pingLoopLock) {
      if (!connectionManager.isCurrent(connectionSession) || connectionManager.state.value != ConnectionState.Connected) {
        if (TestLog.verboseDiagnosticsEnabled) {
        Timber.tag("TestTag").i("SIGNALR_HEALTH loop_skip_stale reason=$reason generation=${connectionSession.generation} proxyId=${connectionSession.proxyId} state=${connectionManager.state.value}")
        }
        return
      }

      // A live loop for the same generation and proxy id is reused. Otherwise the old loop is
      // cancelled, and the probe and gap state are reset before the new loop starts.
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

      pingJob?.cancel()
      inboundProbeTracker.reset()
      suspendGapDetector.reset()
      pingGeneration.set(connectionSession.generation)
      pingProxyId.set(connectionSession.proxyId)
      // The new run id makes any older loop stale, so that loop's exit path leaves this one alone.
      val runId = pingLoopRunId.incrementAndGet()
      if (TestLog.verboseDiagnosticsEnabled) {
        Timber.tag("TestTag").i("SIGNALR_HEALTH loop_start reason=$reason runId=$runId generation=${connectionSession.generation} proxyId=${connectionSession.proxyId}")
      }
      pingJob = scope.launch(Dispatchers.IO + CoroutineName("SignalR-ping-${connectionSession.generation}-${connectionSession.proxyId}")) {
        var restartSameConnection = true
        // The loop runs while it is the current run and its session is current. Each turn probes,
        // may request a periodic schedule sync, then waits 4 seconds.
        while (isActive && pingLoopRunId.get() == runId && connectionManager.isCurrent(connectionSession)) {
          // Detect suspend gaps before probing so the probe trigger can carry the gap.
          val nowElapsedMs = SystemClock.elapsedRealtime()
          val gapMs = suspendGapDetector.pulse(nowElapsedMs)
          if (gapMs != null) {
            TestLog.w("SIGNALR_HEALTH suspend_gap runId=$runId generation=${connectionSession.generation} proxyId=${connectionSession.proxyId} gapMs=$gapMs")
          }

          val reason = if (gapMs == null) {
            "periodic"
          } else {
            "after-suspend-gap-$gapMs"
          }
          // A failed probe has already scheduled a reconnect if its session is still current, so
          // the loop only ends here.
          if (!runInboundHealthProbe(connectionSession, reason)) {
            break
          }

          requestPeriodicScheduleSnapshotIfDue(SystemClock.elapsedRealtime())

          delay(HEALTH_PING_INTERVAL_MS)
        }

        if (TestLog.verboseDiagnosticsEnabled) {
          Timber.tag("TestTag").i("SIGNALR_HEALTH loop_stop runId=$runId generation=${connectionSession.generation} proxyId=${connectionSession.proxyId} current=${connectionManager.isCurrent(connectionSession)} currentRunId=${pingLoopRunId.get()} state=${connectionManager.state.value}")
        }

        // A stale loop (superseded by a newer run) must not clear or restart
        // the loop that now owns the health monitoring.
        synchronized(pingLoopLock) {
          if (pingLoopRunId.get() != runId) {
            restartSameConnection = false
            return@launch
          }
          pingJob = null
          // The loop restarts only for a connection that is still current, Connected and confirmed
          // by post-registration.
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
        
        // The 1-second pause keeps a loop that ends at once from restarting in a tight cycle.
        delay(HEALTH_LOOP_RESTART_DELAY_MS)
        // Recheck: during the delay the connection may have been replaced
        if (connectionManager.isCurrent(connectionSession) && connectionManager.state.value == ConnectionState.Connected) {
          ensurePingLoop(connectionSession, "loop-ended-while-connected")
        }
      }
    }
  }

    /**
     * Arms a probe, invokes CheckAndroidConnection with the physical address, and waits up to 10
     * seconds for the matching ConnectionAlive pong. On a pong for the current session, it records
     * the pong time and refreshes the group registration. The refresh is forced for the first
     * pong, for a gap of 12 seconds or more since the previous pong, or after a suspend gap.
     * Otherwise it clears the probe, logs the ages, schedules a forced reconnect if the session is
     * still current, and returns false.
     */
    private suspend fun runInboundHealthProbe(
        session: ConnectionSession,
        trigger: String
    ): Boolean = healthProbeMutex.withLock {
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
            nowElapsedMs = startedAt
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
            // done and onError run later, on the hub client's callback. Only an error thrown
            // synchronously by invoke is caught here.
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

        // A timeout gives null, and an exception is kept as the failure that is logged below.
        val pong = try {
            withTimeoutOrNull(INBOUND_PONG_TIMEOUT_MS) {
                awaitPong(probe)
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

        if (pong != null && connectionManager.isCurrent(session)) {
            val pongTs = pong.receivedAtElapsedMs
            val latencyMs = (pongTs - probe.startedAtElapsedMs).coerceAtLeast(0L)
            val prevPingTs = lastSuccessfulPingAtMs.getAndSet(pongTs)
            val pingGapMs = if (prevPingTs > 0L) pongTs - prevPingTs else -1L
            // For example, a previous pong at 50000 ms and this one at 66000 ms give a 16000 ms
            // gap. That is over 12000, so the group registration is forced.
            val forceRegistration = prevPingTs == 0L ||
                pingGapMs >= PING_GAP_FORCE_REREGISTER_MS ||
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

        inboundProbeTracker.clear(probe)

        val now = SystemClock.elapsedRealtime()
        val inboundAgeMs = elapsedAgeMs(lastInboundSignalAtElapsedMs.get(), now)
        val pongAgeMs = inboundProbeTracker.lastInboundAtElapsedMs
            ?.let { elapsedAgeMs(it, now) }
            ?: -1L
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
     * Returns -1 for an unset timestamp or for a clock reading earlier than it. For example, 3000
     * and 7500 give 4500.
     */
    private fun elapsedAgeMs(timestampMs: Long, nowMs: Long): Long {
        return if (timestampMs <= 0L || nowMs < timestampMs) -1L else nowMs - timestampMs
    }

    /**
     * The tracker decides whether the pong matches the armed probe. This method only logs the
     * Matched, Stale or Unsolicited result.
     */
    private fun handlePong(session: ConnectionSession, payload: String) {
        val receivedAt = SystemClock.elapsedRealtime()
        when (val result = inboundProbeTracker.acceptPong(
            generation = session.generation,
            proxyId = session.proxyId,
            payload = payload,
            nowElapsedMs = receivedAt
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

    private fun resetTimerActionHandled() {
        isTimerActionHandled.set(false)
    }

    /**
     * A null action clears the flag at once and nothing is dispatched. Otherwise the flag stays
     * set until dispatch returns.
     */
    private fun handleTimerAction(interval: String?, action: TimerAction?) {
        if (isTimerActionHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService")
                .i("onEvent_HandleTimer with interval = $interval, action = $action")
            action ?: return resetTimerActionHandled()
            scope.launch {
                timerEventDispatcher.dispatch(TimerEvent(interval, action))
                resetTimerActionHandled()
            }
        } else {
            Timber.tag("SignalRService")
                .i("onEvent_HandleTimer: skipping! Event already handled")
        }
    }

    /**
     * Sends the device's physical address and the current time to the server.
     */
    private suspend fun sendLocalDataAsync(ctxId: String): Unit {
        Timber.v("sendLocalDataAsync() called with: ctxId = $ctxId")

        val localData = LocalData().apply {
            physicalAddress = SharedPreferencesManager.getValue("physicalAddress")
            lastUpdated = LocalDateTime.now()
        }
        ServerInteractionProvider.sendLocalDataAsync(localData, ctxId)
    }

    /**
     * Shown only when the stored flag says the dialog is hidden. The splash flag is set together
     * with it.
     */
    private fun showIdentificationDialog() {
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

    /**
     * Always posts the hide event, whatever the stored visibility is.
     */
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
    internal fun updatePreference(key: String, value: Boolean) {
        // The write is launched and not awaited, so a read right after may still see the old
        // value. The Boolean is stored as text.
        scope.launch {
            SharedPreferencesManager.saveValue(key, value.toString())
        }
    }

    /**
     * Also launched and not awaited, so consecutive writes to one key may land in either order.
     */
    internal fun updatePreference(key: String, value: String) {
        scope.launch {
            SharedPreferencesManager.saveValue(key, value)
        }
    }

    /**
     * Runs the action in the scope without waiting for it, so it is lost if the scope is cancelled
     * first.
     */
    private fun updatePreferenceAsync(action: () -> Unit) {
        scope.launch {
            action()
        }
    }
    /*endregion Preference mutation*/

    /**
     * Closes the SignalR connection and cancels the service scope.
     */
    fun stop() {
        // Unregisters the snapshot trigger, closes the connection and cancels the scope. After
        // this, serviceJob is inactive and requestRecoveryCheck ignores triggers.
        Timber.tag(TAG).i("SignalRService.stop() called")

        ScheduleSnapshotSyncTrigger.unregister(scheduleSnapshotSyncRequester)

        try {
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
        // Marks every registration, refresh and ping run stale before the cancel, so work still
        // running in the old scope cannot commit. The collector and ping markers are cleared so
        // that the new scope starts them again.
        Timber.tag(TAG).i("SignalRService.recreateScope()")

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
            pingLoopRunId.incrementAndGet()
            pingJob = null
            pingGeneration.set(-1)
            pingProxyId.set(-1)
            inboundProbeTracker.reset()
            suspendGapDetector.reset()
        }
        recoveryCheckInProgress.set(false)

        serviceJob = SupervisorJob()
        scope = CoroutineScope(serviceJob + dispatcher + coroutineExceptionHandler + CoroutineName("SignalRService"))
    }

    /**
     * Cancels the connection-scoped jobs and clears the per-connection markers and proxy ids.
     */
    internal fun resetConnectionRuntimeMarkers(reason: String) {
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

        // Once the collector is cancelled, a Disconnected from the old proxy cannot schedule a
        // reconnect until startConnectionStateCollector runs again.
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

        // Network observation also stops. Network changes no longer trigger reconnects until init
        // or reconnectAndStartSignalRService starts observation again.
        networkCollectorJob?.cancel()
        networkCollectorJob = null
        connectivityObservationStarted.set(false)
    }

    /**
     * Uses the same encoding that determineConnectUrl builds inline. For example, x=y becomes
     * access_token=x%3Dy.
     */
    internal fun buildAccessTokenQuery(accessToken: String): String {
        val params = mapOf("access_token" to accessToken)

        return params.entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
    }

    companion object {
        private const val TAG = "SignalRService"
        // Timeout to consider a ping "stalled".
        private const val PING_GAP_FORCE_REREGISTER_MS = 12_000L
        /**
         * The longest wait for the pong of one health probe before the probe counts as failed.
         */
        private const val INBOUND_PONG_TIMEOUT_MS = 10_000L
        /**
         * The pause between two turns of the ping loop.
         */
        private const val HEALTH_PING_INTERVAL_MS = 4_000L
        private const val HEALTH_LOOP_RESTART_DELAY_MS = 1_000L
        /**
         * A gap between loop wake-ups longer than this counts as the process having been
         * suspended.
         */
        private const val SUSPEND_GAP_THRESHOLD_MS = 20_000L
        private const val HALF_SECOND_DELAY = 500L
        /**
         * The shortest time between two group refreshes that are not forced: one minute.
         */
        private const val ANDROID_GROUP_REAFFIRM_INTERVAL_MS = 60_000L
        /**
         * The wait for a RegisterToAndroidGroup or temporary-registration acknowledgement.
         */
        private const val REGISTER_TO_ANDROID_GROUP_TIMEOUT_MS = 8_000L
        private const val THREE_SECOND_DELAY = 3000L
        private const val SCHEDULE_SYNC_DEBOUNCE_MS = 300L
        private const val SCHEDULE_SYNC_INTERVAL_MS = 15L * 60L * 1000L
        private const val SCHEDULE_SYNC_RETRY_MS = 30_000L
        private const val LOG_TAG = "SignalRService"
        private const val PLAYBACK_LOG_TAG = "SchedulePlayback"
        /**
         * 15 minutes in milliseconds (900000). Used by the periodic due check and by the
         * back-dating after a failed sync.
         */
        private const val SCHEDULE_SYNC_PERIOD_MS = 15 * 60 * 1000L
        private const val REGISTER_TO_ANDROID_GROUP = "RegisterToAndroidGroup"
        private const val SCHEDULE_PLAY_LIST_KEY = "SchedulePlayList"
        private const val LOG_PREFIX = "SIGNALR_RECOVERY"
    }
}
