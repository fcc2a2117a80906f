/*
 * Keeps at most one SignalR hub connection active at a time. connect() either reuses the current
 * connection or tears it down, then builds a HubConnection with a long-polling transport, installs
 * it and waits for it to start. The active connection and the published ConnectionState only
 * change under activeConnectionLock. Every callback and every late step checks by identity that
 * its connection is still the active one, so events from replaced connections are logged and
 * dropped. connect() calls run one at a time under a mutex, and a counter bumped by every connect
 * and disconnect lets a newer call cancel an older one between its steps.
 */
package com.dalbedex.android_tv.client.services.singletones.connectionManager

import com.dalbedex.android_tv.diagnostics.TestLog
import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import microsoft.aspnet.signalr.client.ConnectionState
import microsoft.aspnet.signalr.client.Logger
import microsoft.aspnet.signalr.client.hubs.HubConnection
import microsoft.aspnet.signalr.client.hubs.HubProxy
import microsoft.aspnet.signalr.client.transport.ClientTransport
import microsoft.aspnet.signalr.client.transport.LongPollingTransport
import timber.log.Timber

/**
 * Single owner of the SignalR client lifecycle.
 */
class SignalRConnectionManager(
    private val logger: Logger
) : ConnectionManager {

    /**
     * Identifies what a connection points at; data-class equality compares both url and query, so
     * a null query only matches another null query, and this equality is what decides whether
     * connect() may reuse the current connection.
     */
    private data class ConnectionTarget(
        val url: String,
        val query: String?
    )

    /**
     * Bundles one hub connection with the proxy, transport and target it was built for, plus its
     * generation; instances are compared by identity to tell the active connection from stale
     * ones.
     */
    private data class ActiveConnection(
        val hubConnection: HubConnection,
        val proxy: HubProxy,
        val target: ConnectionTarget,
        val generation: Int,
        val transport: ClientTransport
    )

    /**
     * Records why a connection is being closed; it picks the log wording in prepareConnectionFor
     * and is carried through closeConnection for logging only.
     */
    private enum class CloseReason {
        FORCE_RECREATE,
        PRE_CONNECT_CLEANUP,
        SWITCH_TARGET,
        RESTART_WHILE_CONNECTING,
        START_FAILED,
        ERROR_CALLBACK,
        UNEXPECTED_ERROR,
        MANUAL_DISCONNECT
    }

    /**
     * Builds a fresh ConnectionSession snapshot from the active connection under the lock, or null
     * when none is active; callers can later pass it to isCurrent to learn whether that connection
     * is still the one in use.
     */
    override val session: ConnectionSession?
        get() = synchronized(activeConnectionLock) { activeConnection?.toSession() }

    /**
     * Highest generation handed out so far; it counts created connections, including ones
     * discarded before install, so it can be ahead of the active connection's generation.
     */
    override val latestGeneration: Int
        get() = connectionGeneration.get()

    // Null while no connection is active.
    override val proxy: HubProxy?
        get() = session?.proxy

    /**
     * Written only under activeConnectionLock (see the publish and detach helpers), so readers
     * never see a state that disagrees with activeConnection at the moment it was set.
     */
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val state: StateFlow<ConnectionState> = _state

    /**
     * SIGNALR_START_TIMEOUT_MS bounds how long startActiveConnection blocks on the start future;
     * HUB_NAME is the hub every proxy is created for.
     */
    companion object {
        private const val TAG = "SignalRConnectionManager"
        private const val SIGNALR_START_TIMEOUT_MS = 10_000L
        private const val HUB_NAME = "GatewayHub"
    }

    /**
     * Serializes connect() calls so only one prepare/create/start sequence runs at a time;
     * disconnect() does not take it.
     */
    private val connectMutex = Mutex()
    /**
     * Incremented once per created connection in createActiveConnection, so every ActiveConnection
     * gets a distinct generation starting at 1.
     */
    private val connectionGeneration = AtomicInteger(0)

    // Guards the active connection and the state transitions tied to it.
    private val activeConnectionLock = Any()
    private var activeConnection: ActiveConnection? = null
    /**
     * Operation counter: each connect() and disconnect() takes a new value, and an operation may
     * keep installing or starting only while the counter still holds its value; a disconnect()
     * therefore cancels an in-flight connect at its next check.
     */
    private val operationEpoch = AtomicInteger(0)

    /**
     * True only when the session's generation and proxy instance both match the active connection,
     * so a session taken before a reconnect reports false even if the target is the same.
     */
    override fun isCurrent(session: ConnectionSession): Boolean {
        synchronized(activeConnectionLock) {
            return activeConnection?.matches(session) == true
        }
    }

    /**
     * Runs on the IO dispatcher because starting blocks on a future for up to the start timeout.
     * Returns true only when the connection this call installed has started and no newer connect
     * or disconnect has run in the meantime.
     */
    override suspend fun connect(url: String, query: String?, forceRecreate: Boolean): Boolean = withContext(Dispatchers.IO) {
        connectMutex.withLock {
            val requestedTarget = ConnectionTarget(url = url, query = query)
            val operationId = operationEpoch.incrementAndGet()

            logConnectRequest(requestedTarget, forceRecreate)
            TestLog.v { "SignalRConnectionManager.connect.enter target=${requestedTarget.toLogString()} state=${state.value} proxyPresent=${proxy != null} forceRecreate=$forceRecreate operationId=$operationId" }

            // The plan is computed from a consistent snapshot of connection and state; Reuse does
            // no network work, while Recreate closes whatever is active before building anew.
            when (val plan = resolveConnectPreparation(requestedTarget, forceRecreate)) {
                ConnectPreparation.Reuse -> {
                    logReuse(requestedTarget)
                    TestLog.v { "SignalRConnectionManager.connect.reuse target=${requestedTarget.toLogString()} state=${state.value}" }
                    // Reuse still reports false if another operation has already superseded this
                    // one or the state moved away from Connected after the snapshot.
                    isOperationCurrent(operationId) && state.value == ConnectionState.Connected
                }

                is ConnectPreparation.Recreate -> runCatching {
                    TestLog.v {
                        "SignalRConnectionManager.connect.recreate.beforePrepare reason=${plan.reason} previous=${plan.previousTarget.toLogString()} target=${requestedTarget.toLogString()}"
                    }
                    // Closes the previous connection while publishing Connecting rather than
                    // Disconnected, so observers do not see a brief Disconnected between the old
                    // and the new connection.
                    prepareConnectionFor(plan, requestedTarget)

                    TestLog.v {
                        "SignalRConnectionManager.connect.recreate.beforeCreate target=${requestedTarget.toLogString()} state=${state.value}"
                    }
                    // Callbacks are already attached here, but they ignore events until the
                    // connection is installed, because every callback checks identity against
                    // activeConnection.
                    val connection = createActiveConnection(requestedTarget)
                    // Install fails when a disconnect() or newer operation bumped the epoch after
                    // this call began; the new connection was never published, so it is only torn
                    // down here.
                    if (!installActiveConnection(connection, operationId)) {
                        TestLog.w(
                            "SignalRConnectionManager.connect.recreate.cancelledBeforeInstall generation=${connection.generation} operationId=$operationId currentOperation=${operationEpoch.get()}"
                        )
                        safelyDisconnect(connection)
                        return@runCatching false
                    }
                    TestLog.v {
                        "SignalRConnectionManager.connect.recreate.afterCreate generation=${connection.generation} proxyId=${System.identityHashCode(connection.proxy)} state=${state.value} operationId=$operationId"
                    }
                    // Blocks until start completes, times out or fails; the result already
                    // accounts for whether this call still owns the connection.
                    val started = startActiveConnection(connection, operationId)
                    TestLog.v {
                        "SignalRConnectionManager.connect.recreate.afterStart generation=${connection.generation} started=$started state=${state.value} operationId=$operationId"
                    }
                    started
                }.getOrElse { error ->
                    TestLog.e(
                        error,
                        "SignalRConnectionManager.connect.recreate.error target=${requestedTarget.toLogString()} state=${state.value}"
                    )
                    handleUnexpectedConnectError(error)
                }
            }
        }
    }

    /**
     * Bumps the epoch before closing, so a connect() that is waiting between steps fails its next
     * epoch check and discards its connection instead of installing or starting it.
     */
    override fun disconnect() {
        val operationId = operationEpoch.incrementAndGet()
        TestLog.v { "SignalRConnectionManager.disconnect operationId=$operationId state=${state.value}" }
        closeActiveConnection(CloseReason.MANUAL_DISCONNECT)
        // Publishes Disconnected only if no connection is active at this moment, so a connection
        // installed by a later connect() keeps its state.
        publishDisconnectedIfNoActiveConnection()
    }

    /**
     * Decision order: forceRecreate always wins; Connected to an equal target gives Reuse;
     * Connected to another target gives SWITCH_TARGET; Connecting gives RESTART_WHILE_CONNECTING;
     * any other state gives PRE_CONNECT_CLEANUP. Example: Connected to url A with query null, then
     * connect(A, null, false) reuses, but connect(A, "x", false) recreates.
     */
    private fun resolveConnectPreparation(
        requestedTarget: ConnectionTarget,
        forceRecreate: Boolean
    ): ConnectPreparation {
        // Reads connection and state under one lock so both come from the same moment; otherwise a
        // callback could change the state between the two reads.
        val (currentConnection, currentState) = synchronized(activeConnectionLock) {
            activeConnection to state.value
        }

        return when {
            forceRecreate -> ConnectPreparation.Recreate(
                reason = CloseReason.FORCE_RECREATE,
                previousTarget = currentConnection?.target
            )

            currentState == ConnectionState.Connected
                && currentConnection?.target == requestedTarget -> ConnectPreparation.Reuse

            currentState == ConnectionState.Connected -> ConnectPreparation.Recreate(
                reason = CloseReason.SWITCH_TARGET,
                previousTarget = currentConnection?.target
            )

            currentState == ConnectionState.Connecting -> ConnectPreparation.Recreate(
                reason = CloseReason.RESTART_WHILE_CONNECTING,
                previousTarget = currentConnection?.target
            )

            else -> ConnectPreparation.Recreate(
                reason = CloseReason.PRE_CONNECT_CLEANUP,
                previousTarget = currentConnection?.target
            )
        }
    }

    /**
     * Logs the reason at warn level for the three disruptive cases and at info for the others,
     * then detaches and closes the current connection without publishing Disconnected.
     */
    private fun prepareConnectionFor(
        preparation: ConnectPreparation.Recreate,
        requestedTarget: ConnectionTarget
    ) {
        when (preparation.reason) {
            CloseReason.FORCE_RECREATE -> Timber.tag(TAG).w(
                "connect(): force recreate requested. old=%s, new=%s",
                preparation.previousTarget.toLogString(),
                requestedTarget.toLogString()
            )

            CloseReason.SWITCH_TARGET -> Timber.tag(TAG).w(
                "connect(): target changed -> recreate connection. old=%s, new=%s",
                preparation.previousTarget.toLogString(),
                requestedTarget.toLogString()
            )

            CloseReason.RESTART_WHILE_CONNECTING -> Timber.tag(TAG).w(
                "connect(): called while Connecting -> force cleanup before new connect. old=%s, new=%s",
                preparation.previousTarget.toLogString(),
                requestedTarget.toLogString()
            )

            CloseReason.PRE_CONNECT_CLEANUP -> Timber.tag(TAG).i(
                "connect(): preparing fresh connection. old=%s, new=%s",
                preparation.previousTarget.toLogString(),
                requestedTarget.toLogString()
            )

            else -> Timber.tag(TAG).i(
                "connect(): preparing connection. reason=%s, old=%s, new=%s",
                preparation.reason,
                preparation.previousTarget.toLogString(),
                requestedTarget.toLogString()
            )
        }

        // With publishDisconnected = false, a detached connection leaves the state at Connecting,
        // and when nothing is active the state is left untouched.
        closeActiveConnection(
            reason = preparation.reason,
            publishDisconnected = false
        )
    }

    /**
     * The generation is taken before any object is built, so a connection that is later discarded
     * still uses up a number. The transport reuses the hub connection's logger.
     */
    private fun createActiveConnection(target: ConnectionTarget): ActiveConnection {
        val generation = connectionGeneration.incrementAndGet()
        val hubConnection = HubConnection(target.url, target.query, true, logger)
        val proxy = hubConnection.createHubProxy(HUB_NAME)
        val transport = LongPollingTransport(hubConnection.logger)

        return ActiveConnection(
            hubConnection = hubConnection,
            proxy = proxy,
            target = target,
            generation = generation,
            transport = transport
        ).also { attachCallbacks(it) }
    }

    /**
     * Swaps the new connection in and publishes Connecting in one locked step, but only if the
     * epoch still equals operationId. Returns false when the epoch changed before or right after
     * the swap, or when the connection was replaced at once; the caller then disconnects it.
     */
    private fun installActiveConnection(connection: ActiveConnection, operationId: Int): Boolean {
        val replacedConnection = synchronized(activeConnectionLock) {
            if (operationEpoch.get() != operationId) {
                // Leaves activeConnection and the state untouched; the epoch recheck below then
                // returns false.
                return@synchronized null
            }
            val oldConnection = activeConnection
            activeConnection = connection
            _state.value = ConnectionState.Connecting
            oldConnection
        }

        // Rechecked outside the lock because a disconnect() may bump the epoch or detach the
        // connection right after the swap.
        if (operationEpoch.get() != operationId || !isActive(connection)) {
            return false
        }

        // Normally null, because prepareConnectionFor already detached the old connection; a
        // leftover connection is only torn down here, since the lock already moved ownership to
        // the new one.
        if (replacedConnection != null && replacedConnection !== connection) {
            TestLog.w(
                "SignalRConnectionManager.installActiveConnection.replacedUnexpected oldGeneration=${replacedConnection.generation} newGeneration=${connection.generation}"
            )
            safelyDisconnect(replacedConnection)
        }
        return true
    }

    /**
     * Each lambda captures its own ActiveConnection, so the handlers can tell by identity whether
     * the event comes from the current or a replaced connection.
     */
    private fun attachCallbacks(connection: ActiveConnection) {
        connection.hubConnection.stateChanged { oldState, newState ->
            onStateChanged(connection, oldState, newState)
        }

        connection.hubConnection.error { error ->
            onConnectionError(connection, error)
        }

        connection.hubConnection.connected {
            onConnectedCallback(connection)
        }

        connection.hubConnection.closed {
            onClosedCallback(connection)
        }
    }

    /**
     * start() is called inside the lock only after confirming that this connection is still active
     * and the operation still current. A concurrent close therefore cannot detach it between the
     * check and the start call; it can only detach it afterwards and disconnect it.
     */
    private fun startActiveConnection(connection: ActiveConnection, operationId: Int): Boolean {
        TestLog.v {
            "SignalRConnectionManager.startActiveConnection.enter generation=${connection.generation} target=${connection.target.toLogString()} state=${state.value} operationId=$operationId"
        }
        val future = synchronized(activeConnectionLock) {
            if (activeConnection !== connection || operationEpoch.get() != operationId) {
                return@synchronized null
            }
            connection.hubConnection.start(connection.transport)
        }
        // A null future means the connection was superseded before starting; it is disconnected
        // without touching shared state.
        if (future == null) {
            TestLog.w(
                "SignalRConnectionManager.startActiveConnection.cancelledBeforeStart generation=${connection.generation} operationId=$operationId currentOperation=${operationEpoch.get()}"
            )
            safelyDisconnect(connection)
            return false
        }
        TestLog.v {
            "SignalRConnectionManager.startActiveConnection.futureCreated generation=${connection.generation} futureId=${System.identityHashCode(future)} state=${state.value}"
        }
        Timber.tag(TAG).i(
            "connect(): start() called [g=%d, target=%s]",
            connection.generation,
            connection.target.toLogString()
        )

        return try {
            TestLog.v {
                "SignalRConnectionManager.startActiveConnection.futureGet.before generation=${connection.generation} timeoutMs=$SIGNALR_START_TIMEOUT_MS state=${state.value}"
            }
            // Throws TimeoutException after 10,000 ms, or the start failure; every exception goes
            // to the catch below.
            future.get(SIGNALR_START_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            TestLog.v {
                "SignalRConnectionManager.startActiveConnection.futureGet.after generation=${connection.generation} state=${state.value}"
            }
            Timber.tag(TAG).i(
                "connect(): start() succeeded [g=%d, proxyId=%s, target=%s]",
                connection.generation,
                System.identityHashCode(connection.proxy),
                connection.target.toLogString()
            )
            // Start can succeed after a disconnect() or a newer connect() has taken over; this
            // call then reports false and leaves shared state alone.
            val stillOwnsConnection = isActive(connection) && isOperationCurrent(operationId)
            if (!stillOwnsConnection) {
                TestLog.w(
                    "SignalRConnectionManager.startActiveConnection.successForStale generation=${connection.generation} latestGeneration=$latestGeneration"
                )
            }
            stillOwnsConnection
        } catch (e: Exception) {
            TestLog.e(
                e,
                "SignalRConnectionManager.startActiveConnection.futureGet.error generation=${connection.generation} errorType=${e.javaClass.name} message=${e.message} state=${state.value}"
            )
            Timber.tag(TAG).e(
                e,
                "connect(): start() failed [g=%d, target=%s]",
                connection.generation,
                connection.target.toLogString()
            )
            // Detaches only if still active, then publishes Disconnected and disconnects; a stale
            // connection is disconnected without touching shared state.
            closeConnection(connection, CloseReason.START_FAILED)
            false
        }
    }

    /**
     * Mirrors the library's state transitions into the published state, but only for the active
     * connection; a replaced connection still winding down cannot overwrite the state of its
     * successor.
     */
    private fun onStateChanged(
        connection: ActiveConnection,
        oldState: ConnectionState,
        newState: ConnectionState
    ) {
        TestLog.v {
            "SignalRConnectionManager.stateChanged generation=${connection.generation} old=$oldState new=$newState isActive=${isActive(connection)} target=${connection.target.toLogString()}"
        }
        Timber.tag(TAG).i(
            "HubConnection.stateChanged[g=%d]: %s -> %s",
            connection.generation,
            oldState,
            newState
        )

        val statePublished = publishStateIfCurrent(connection, newState)
        if (!statePublished) {
            TestLog.v {
                "SignalRConnectionManager.stateChanged.stale generation=${connection.generation} new=$newState latestGeneration=$latestGeneration"
            }
            Timber.tag(TAG).i(
                "Ignoring stateChanged from stale connection [g=%d, target=%s]",
                connection.generation,
                connection.target.toLogString()
            )
            return
        }
    }

    /**
     * Logs every error, including ones from stale connections, but only the active connection is
     * closed in response.
     */
    private fun onConnectionError(connection: ActiveConnection, error: Throwable?) {
        TestLog.e(
            error,
            "SignalRConnectionManager.connectionError generation=${connection.generation} isActive=${isActive(connection)} errorType=${error?.javaClass?.name} message=${error?.message}"
        )
        Timber.tag(TAG).e(
            error,
            "HubConnection.error[g=%d]: %s",
            connection.generation,
            error?.message
        )

        if (!isActive(connection)) {
            TestLog.v {
                "SignalRConnectionManager.connectionError.stale generation=${connection.generation} latestGeneration=$latestGeneration"
            }
            Timber.tag(TAG).i(
                "Ignoring error from stale connection [g=%d, target=%s]",
                connection.generation,
                connection.target.toLogString()
            )
            return
        }

        // Transient and non-transient errors differ only in how they are logged; both branches end
        // in the same close that publishes Disconnected.
        if (hasTransientNetworkCause(error)) {
            Timber.tag(TAG).i(
                "Transient transport error[g=%d] -> stop/disconnect and mark Disconnected",
                connection.generation
            )
        } else {
            Timber.tag(TAG).w(
                "Non-transient hub error[g=%d]: %s: %s",
                connection.generation,
                error?.javaClass?.name,
                error?.message
            )
        }

        // Detaching first means that the closed callback raised by the disconnect inside is
        // treated as stale and ignored.
        closeConnection(connection, CloseReason.ERROR_CALLBACK)
    }

    /**
     * Only logs; Connected is published through onStateChanged, not here.
     */
    private fun onConnectedCallback(connection: ActiveConnection) {
        TestLog.v {
            "SignalRConnectionManager.connectedCallback generation=${connection.generation} isActive=${isActive(connection)} target=${connection.target.toLogString()} state=${state.value}"
        }
        Timber.tag(TAG).i(
            "Connected to the server (hub callback) [g=%d, target=%s]",
            connection.generation,
            connection.target.toLogString()
        )
    }

    /**
     * A close reported by the library detaches the active connection and publishes Disconnected
     * without calling disconnect or stop on it again.
     */
    private fun onClosedCallback(connection: ActiveConnection) {
        TestLog.v {
            "SignalRConnectionManager.closedCallback generation=${connection.generation} isActive=${isActive(connection)} target=${connection.target.toLogString()} state=${state.value}"
        }
        Timber.tag(TAG).i(
            "HubConnection.closed[g=%d, target=%s]",
            connection.generation,
            connection.target.toLogString()
        )

        val detached = detachIfCurrentAndPublishDisconnected(connection)
        if (!detached) {
            TestLog.v {
                "SignalRConnectionManager.closedCallback.stale generation=${connection.generation} latestGeneration=$latestGeneration"
            }
            Timber.tag(TAG).i(
                "Ignoring close callback from stale connection [g=%d, target=%s]",
                connection.generation,
                connection.target.toLogString()
            )
            return
        }
    }

    /**
     * Acts on whichever connection is active when called. With nothing active it can still publish
     * Disconnected, so a manual disconnect leaves the state consistent even when the connection
     * was already gone.
     */
    private fun closeActiveConnection(
        reason: CloseReason,
        publishDisconnected: Boolean = true
    ) {
        val connection = currentActiveConnection()

        if (connection == null) {
            TestLog.v {
                "SignalRConnectionManager.closeActiveConnection.noActive reason=$reason state=${state.value}"
            }
            Timber.tag(TAG).i(
                "closeActiveConnection(): no active connection. reason=%s, state=%s",
                reason,
                state.value
            )
            if (publishDisconnected) {
                publishDisconnectedIfNoActiveConnection()
            }
            return
        }

        closeConnection(connection, reason, publishDisconnected)
    }

    /**
     * Detaching and publishing happen in one locked step before the slow disconnect. The published
     * value is Disconnected normally, or Connecting when a replacement is being prepared.
     */
    private fun closeConnection(
        connection: ActiveConnection,
        reason: CloseReason,
        publishDisconnected: Boolean = true
    ) {
        TestLog.v {
            "SignalRConnectionManager.closeConnection.before generation=${connection.generation} reason=$reason isActive=${isActive(connection)} state=${state.value} target=${connection.target.toLogString()}"
        }
        Timber.tag(TAG).i(
            "closeConnection(): reason=%s, state=%s, target=%s, proxyId=%s, generation=%d",
            reason,
            state.value,
            connection.target.toLogString(),
            System.identityHashCode(connection.proxy),
            connection.generation
        )

        val detached = detachIfCurrentAndPublishState(
            connection = connection,
            state = if (publishDisconnected) {
                ConnectionState.Disconnected
            } else {
                ConnectionState.Connecting
            }
        )

        // Runs whether or not the connection was still current, so a stale connection is still
        // torn down.
        safelyDisconnect(connection)

        if (!detached) {
            TestLog.v {
                "SignalRConnectionManager.closeConnection.stale generation=${connection.generation} reason=$reason latestGeneration=$latestGeneration"
            }
            Timber.tag(TAG).i(
                "closeConnection(): stale connection closed without changing shared state [g=%d, reason=%s]",
                connection.generation,
                reason
            )
        }

        TestLog.v {
            "SignalRConnectionManager.closeConnection.after generation=${connection.generation} reason=$reason detached=$detached state=${state.value}"
        }
    }

    /**
     * Calls disconnect() then stop(), each in its own try, so a failure in the first still lets
     * the second run; exceptions are logged and never rethrown.
     */
    private fun safelyDisconnect(connection: ActiveConnection) {
        try {
            TestLog.v { "SignalRConnectionManager.safelyDisconnect.disconnect.before generation=${connection.generation}" }
            connection.hubConnection.disconnect()
            TestLog.v { "SignalRConnectionManager.safelyDisconnect.disconnect.after generation=${connection.generation}" }
        } catch (e: Exception) {
            TestLog.e(e, "SignalRConnectionManager.safelyDisconnect.disconnect.error generation=${connection.generation} message=${e.message}")
            Timber.tag(TAG).w(e, "disconnect failed[g=%d]", connection.generation)
        }

        try {
            TestLog.v { "SignalRConnectionManager.safelyDisconnect.stop.before generation=${connection.generation}" }
            connection.hubConnection.stop()
            TestLog.v { "SignalRConnectionManager.safelyDisconnect.stop.after generation=${connection.generation}" }
        } catch (e: Exception) {
            TestLog.e(e, "SignalRConnectionManager.safelyDisconnect.stop.error generation=${connection.generation} message=${e.message}")
            Timber.tag(TAG).w(e, "stop failed[g=%d]", connection.generation)
        }
    }

    /**
     * Plain locked read; the connection can be replaced right after it returns, which is why
     * closeConnection checks identity again.
     */
    private fun currentActiveConnection(): ActiveConnection? = synchronized(activeConnectionLock) {
        activeConnection
    }

    /**
     * Identity check and state write share one lock, so a connection cannot publish after it has
     * been detached.
     */
    private fun publishStateIfCurrent(connection: ActiveConnection, newState: ConnectionState): Boolean {
        synchronized(activeConnectionLock) {
            if (activeConnection !== connection) {
                return false
            }
            _state.value = newState
        }
        return true
    }

    private fun detachIfCurrentAndPublishDisconnected(connection: ActiveConnection): Boolean {
        return detachIfCurrentAndPublishState(connection, ConnectionState.Disconnected)
    }

    /**
     * Clears activeConnection and sets the given state atomically; false means another connection
     * owns the shared state and nothing was changed.
     */
    private fun detachIfCurrentAndPublishState(
        connection: ActiveConnection,
        state: ConnectionState
    ): Boolean {
        synchronized(activeConnectionLock) {
            if (activeConnection !== connection) {
                return false
            }
            activeConnection = null
            _state.value = state
        }
        return true
    }

    /**
     * Returns whether Disconnected was actually published; it is skipped while any connection is
     * active.
     */
    private fun publishDisconnectedIfNoActiveConnection(): Boolean {
        synchronized(activeConnectionLock) {
            if (activeConnection != null) {
                return false
            }
            _state.value = ConnectionState.Disconnected
            return true
        }
    }

    private fun ActiveConnection.toSession(): ConnectionSession {
        return ConnectionSession(generation = generation, proxy = proxy)
    }

    /**
     * The proxy is compared by identity, so two sessions from different connections never match
     * even if the generation number were equal.
     */
    private fun ActiveConnection.matches(session: ConnectionSession): Boolean {
        return generation == session.generation && proxy === session.proxy
    }

    private fun isActive(connection: ActiveConnection): Boolean = synchronized(activeConnectionLock) {
        activeConnection === connection
    }

    /**
     * Lock-free read: the epoch is an atomic counter and is checked again at each later step.
     */
    private fun isOperationCurrent(operationId: Int): Boolean {
        return operationEpoch.get() == operationId
    }

    /**
     * Closes whatever connection is active at that moment and publishes Disconnected, so a failed
     * connect never leaves the state at Connecting.
     */
    private fun handleUnexpectedConnectError(error: Throwable): Boolean {
        TestLog.e(error, "SignalRConnectionManager.handleUnexpectedConnectError errorType=${error.javaClass.name} message=${error.message} state=${state.value}")
        Timber.tag(TAG).e(error, "connect(): unexpected error")
        closeActiveConnection(CloseReason.UNEXPECTED_ERROR)
        return false
    }

    private fun logConnectRequest(target: ConnectionTarget, forceRecreate: Boolean) {
        Timber.tag(TAG).i(
            "connect() -> requested target=%s, state=%s, proxyPresent=%s, forceRecreate=%s",
            target.toLogString(),
            state.value,
            proxy != null,
            forceRecreate
        )
    }

    private fun logReuse(target: ConnectionTarget) {
        Timber.tag(TAG).i(
            "connect(): already connected to same target -> reuse. target=%s",
            target.toLogString()
        )
    }

    /**
     * Logs the url as is but only a hex fingerprint of the query's hash, read as unsigned.
     * Example: a query whose hashCode is -1 appears as queryHash=ffffffff, and a null query as
     * queryHash=null.
     */
    private fun ConnectionTarget?.toLogString(): String {
        if (this == null) {
            return "null"
        }
        val queryFingerprint = query?.hashCode()?.toUInt()?.toString(16) ?: "null"
        return "url=$url, queryHash=$queryFingerprint"
    }

    /**
     * Result of resolveConnectPreparation: Reuse keeps the current connection, and Recreate
     * carries the close reason and the previous target used for logging.
     */
    private sealed interface ConnectPreparation {
        data object Reuse : ConnectPreparation
        data class Recreate(
            val reason: CloseReason,
            val previousTarget: ConnectionTarget?
        ) : ConnectPreparation
    }

    /**
     * Walks the cause chain from the outermost throwable inward and returns true at the first
     * network-type exception. Example: a RuntimeException wrapping a SocketTimeoutException counts
     * as transient; null or a chain without such a cause gives false.
     */
    private fun hasTransientNetworkCause(throwable: Throwable?): Boolean {
        var cur = throwable
        while (cur != null) {
            // SocketTimeoutException, SocketException, UnknownHostException and EOFException are
            // all IOException subclasses, so the IOException test covers them; TimeoutException is
            // the only type here outside that family.
            if (
                cur is SocketTimeoutException ||
                cur is SocketException ||
                cur is UnknownHostException ||
                cur is EOFException ||
                cur is TimeoutException ||
                cur is IOException
            ) {
                return true
            }
            cur = cur.cause
        }
        return false
    }
}
