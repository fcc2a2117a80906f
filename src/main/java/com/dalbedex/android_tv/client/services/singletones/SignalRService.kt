package com.dalbedex.android_tv.client.services.singletones

import android.os.SystemClock
import com.dalbedex.android_tv.client.services.ConnectivityObserver
import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionSession
import com.dalbedex.android_tv.client.services.singletones.health.InboundProbeTracker
import com.dalbedex.android_tv.client.services.singletones.health.SuspendGapDetector
import com.dalbedex.android_tv.client.services.timerDispatcher.TimerEventDispatcher
import com.dalbedex.android_tv.data.machine_actions.MachineActionsPlanner
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.domain.schedule.ScheduleSnapshotSyncTrigger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import microsoft.aspnet.signalr.client.ConnectionState
import microsoft.aspnet.signalr.client.hubs.HubProxy
import timber.log.Timber

class SignalRService(
    private val fileLoader: FileLoader,
    private val machineActionsPlanner: MachineActionsPlanner,
    private val connectionManager: ConnectionManager,
    private val connectivityObserver: ConnectivityObserver,
    private val timerEventDispatcher: TimerEventDispatcher
) {

    enum class RecoveryMode {
        NONE,
        PAIRING,
        REGISTERED
    }

    // Coroutine scope
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
    private var serviceJob: CompletableJob = SupervisorJob()
    private val coroutineExceptionHandler =
        CoroutineExceptionHandler { context, throwable -> // log as error & rethrow
            Timber.tag("Request.Exception").e(throwable, "ON signalRService: %s", context[CoroutineName])
            // Rethrowing from the handler means the failure is logged under "Request.Exception"
            // and then still propagates as an uncaught exception instead of being swallowed.
            throw throwable
        }

    /**
     * The scope is built on serviceJob with a SupervisorJob, so one failing child coroutine does
     * not cancel its siblings; init() calls recreateScope() before starting work, so jobs launched
     * here must be expected to be replaced.
     */
    private var scope = CoroutineScope(serviceJob + dispatcher + coroutineExceptionHandler + CoroutineName("SignalRService"))
    private val scheduleSnapshotSyncMutex = Mutex()
    private val scheduleSnapshotDirty = AtomicBoolean(false)
    private val lastScheduleSnapshotRequestAtMs = AtomicLong(0L)
    private val lastScheduleSnapshotSuccessAtMs = AtomicLong(0L)
    /**
     * The requester is kept as a single field so the same function instance is registered with the
     * trigger; sync requests from it are never immediate.
     */
    private val scheduleSnapshotSyncRequester: (String?) -> Unit = { reason ->
        requestScheduleSnapshotSync(reason, immediate = false)
    }

    init {
        ScheduleSnapshotSyncTrigger.register(scheduleSnapshotSyncRequester)
    }

    // recoveryMode defines which reconnect flow is allowed; it is changed through setRecoveryMode().
    private val recoveryMode = MutableStateFlow(RecoveryMode.NONE)
    private val temporaryRegistrationInProgress = AtomicBoolean(false)
    private val lastTemporaryRegistrationProxyId = AtomicInteger(-1)
    private val postRegistrationInProgress = AtomicBoolean(false)
    private val postRegistrationRunId = AtomicInteger(0)
    private val temporaryRegistrationRunId = AtomicInteger(0)
    private val postRegistrationJobLock = Any()
    private val lastPostRegistrationProxyId = AtomicInteger(-1)

    private var androidGroupRefreshJob: Job? = null
    private val androidGroupRefreshRunId = AtomicInteger(0)
    private val lastAndroidGroupRegistrationAtMs = AtomicLong(0L)
    private val androidGroupRefreshInProgress = AtomicBoolean(false)

    // Health tracking: last server pong and last inbound signal on the current connection.
    private val lastSuccessfulPingAtMs = AtomicLong(0L)
    private val lastInboundSignalAtElapsedMs = AtomicLong(0L)
    private val inboundProbeTracker = InboundProbeTracker()
    private val healthProbeMutex = Mutex()
    private val suspendGapDetector = SuspendGapDetector(SUSPEND_GAP_THRESHOLD_MS)
    private val recoveryCheckInProgress = AtomicBoolean(false)
    private val stateCollectorProxyId = AtomicInteger(-1)

    // Keep track of which proxy instance we've registered handlers for
    private val lastHandlersRegisteredProxyId = AtomicInteger(-1)
    private val lastTemporaryHandlersRegisteredProxyId = AtomicInteger(-1)
    private val temporaryHandlersRegistered = AtomicBoolean(false)
    private val registeredHandlersRegistered = AtomicBoolean(false)

    // Ensure handler registration is atomic (prevents double or partial registration)
    private val handlersRegLock = Any()

    // Flag to prevent multiple supervisors
    private val reconnecting = AtomicBoolean(false)
    private val directRegisteredConnectInProgress = AtomicBoolean(false)
    private val reconnectLock = Any()
    private val reconnectGeneration = AtomicInteger(0)
    private var reconnectionJob: Job? = null

    // Background jobs
    private var pingJob: Job? = null
    private var stateCollectorJob: Job? = null
    private var postRegistrationJob: Job? = null
    private var networkCollectorJob: Job? = null

    // Per-event handler flags
    private val isReadServerMessageHandled = AtomicBoolean(false)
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
    private val scheduleDataReplyMutex = Mutex()
    private val isLogoutHandled = AtomicBoolean(false)

    private var connectivityObservationStarted = AtomicBoolean(false)

    // Ping loop state
    private val pingGeneration = AtomicInteger(-1)
    private val pingProxyId = AtomicInteger(-1)
    private val pingLoopRunId = AtomicInteger(0)
    private val pingLoopLock = Any()

    // Timer action handler flag
    private val isTimerActionHandled = AtomicBoolean(false)

    // Hub proxy used to invoke server methods
    private val proxy: HubProxy
        get() = requireNotNull(connectionManager.proxy) { "HubProxy accessed before initialization" }

    private fun currentProxyId(): Int? = connectionManager.session?.proxyId

    private fun recordCurrentInbound(sourceSession: ConnectionSession, eventName: String): Boolean {
        val currentSession = connectionManager.session
        // Events from a session that is no longer current are dropped before they touch any health
        // state, so a late callback from an old proxy cannot refresh the inbound timestamp of the
        // new connection.
        if (!connectionManager.isCurrent(sourceSession)) {
            TestLog.w(
                "SIGNALR_INBOUND stale event=$eventName " +
                "sourceGeneration=${sourceSession.generation} sourceProxy=${sourceSession.proxyId} " +
                "currentGeneration=${currentSession?.generation} currentProxy=${currentSession?.proxyId} " +
                "state=${connectionManager.state.value}"
            )
            return false
        }
        // elapsedRealtime keeps counting through deep sleep, so gaps measured with it stay valid
        // across device suspend, unlike wall-clock time.
        val now = SystemClock.elapsedRealtime()
        val previous = lastInboundSignalAtElapsedMs.getAndSet(now)
        // The gap is -1 on the first accepted event, because a previous value of 0 means no
        // inbound signal has been recorded yet; for example, events at 5000 and 7500 ms elapsed
        // give gapMs=2500.
        val gapMs = if (previous > 0L) now - previous else -1L
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SIGNALR_INBOUND accept event=$eventName generation=${sourceSession.generation} " +
                "proxyId=${sourceSession.proxyId} gapMs=$gapMs"
            )
        }
        return true
    }

    private inline fun handleCurrentInbound(
        sourceSession: ConnectionSession,
        eventName: String,
        handler: () -> Unit
    ) {
        // The handler runs only when the event was accepted as current, and recording happens
        // first so the timestamp is set even if the handler throws.
        if (!recordCurrentInbound(sourceSession, eventName)) return
        handler()
    }

    suspend fun init(): Boolean {
        Timber.tag(TAG).i("init() reconnecting=%s", reconnecting.get())

        // Avoid starting when a reconnect supervisor is running
        if (reconnecting.get()) {
            return false
        }
        recreateScope()
        // getAndSet makes network observation start only once for the service lifetime, even
        // though init() may be called again after failures.
        if (!connectivityObservationStarted.getAndSet(true)) {
            observeNetworkConnectivity(connectivityObserver)
        }
        // Make sure the correct URL is used from the start
        val (url, query) = determineConnectUrl()
        Timber.tag(TAG).v("SignalR init -> trying connect via url: $url (query present=${query != null})")
        try {
            val ok = connectionManager.connect(url, query)
            Timber.tag(TAG).i("current proxy id=${currentProxyId()}")
            // The state collector is started only after connect() succeeds, and the wait of up to
            // 10 seconds lets the result reflect the actual Connected state rather than just a
            // started attempt.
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
        // Any exception from connecting is logged and turned into a false result, so callers only
        // ever see success or failure.
        return false
    }

    /**
     * Switches to pairing mode and starts the pairing flow right away when connected;
     * otherwise the flow starts once the connection is established.
     */
    fun registerMachine() {
        Timber.tag(TAG).i("registerMachine() called")

        // The mode is set before checking the connection, so if the connection comes up later,
        // onConnectedState() already sees PAIRING and starts the flow itself.
        setRecoveryMode(
            RecoveryMode.PAIRING,
            reason = "registerMachine() called"
        )

        // Resetting to -1 clears the record of which proxy was temporarily registered, so the
        // pairing flow is not skipped as already done for the current proxy.
        lastTemporaryRegistrationProxyId.set(-1)

        if (connectionManager.state.value == ConnectionState.Connected) {
            Timber.tag(TAG).i(
                "registerMachine(): already connected -> starting pairing flow immediately for proxyId=%s",
                currentProxyId()
            )
            // Forcing temporary registration makes the flow run again even if it was already run
            // for this proxy.
            runPairingFlowForCurrentProxy(forceTemporaryRegistration = true)
        } else {
            Timber.tag(TAG).i("registerMachine(): not connected yet -> pairing flow will start from onConnectedState()")
        }
    }

    companion object {
        private const val TAG = "SignalRService"
        // Timeout to consider a ping "stalled".
        private const val PING_GAP_FORCE_REREGISTER_MS = 12_000L
        private const val INBOUND_PONG_TIMEOUT_MS = 10_000L
        private const val HEALTH_PING_INTERVAL_MS = 4_000L
        private const val HEALTH_LOOP_RESTART_DELAY_MS = 1_000L
        /**
         * An elapsed-time gap over 20 seconds is treated as the device having been suspended.
         */
        private const val SUSPEND_GAP_THRESHOLD_MS = 20_000L
        private const val HALF_SECOND_DELAY = 500L
        private const val ANDROID_GROUP_REAFFIRM_INTERVAL_MS = 60_000L
        private const val REGISTER_TO_ANDROID_GROUP_TIMEOUT_MS = 8_000L
        private const val THREE_SECOND_DELAY = 3000L
        private const val SCHEDULE_SYNC_DEBOUNCE_MS = 300L
        /**
         * 15 * 60 * 1000 = 900000 ms, a 15-minute schedule sync interval.
         */
        private const val SCHEDULE_SYNC_INTERVAL_MS = 15L * 60L * 1000L
        private const val SCHEDULE_SYNC_RETRY_MS = 30_000L
    }
}
