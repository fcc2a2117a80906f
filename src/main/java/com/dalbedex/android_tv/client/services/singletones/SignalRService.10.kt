package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.helpers.BaseGatewayUriBuilderHelper
import com.dalbedex.android_tv.client.models.machineModel.Machine
import com.dalbedex.android_tv.client.services.ConnectivityObserver
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.common.ConnectionProperties
import com.dalbedex.android_tv.diagnostics.TestLog
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import microsoft.aspnet.signalr.client.ConnectionState
import timber.log.Timber

class SignalRService(
    internal val connectionManager: ConnectionManager,
    internal val connectivityObserver: ConnectivityObserver
) {

    /**
     * Guards the one-time start of network observation.
     */
    private var connectivityObservationStarted = AtomicBoolean(false)

    internal val recoveryMode = MutableStateFlow(RecoveryMode.NONE)

    /**
     * True while a direct registered connect is running; later calls return immediately instead of
     * starting a second connect.
     */
    private val directRegisteredConnectInProgress = AtomicBoolean(false)

    /**
     * NONE means no recovery is active. PAIRING and REGISTERED name the recovery flow in use;
     * reconnectAndStartSignalRService selects REGISTERED.
     */
    internal enum class RecoveryMode {
        NONE,
        PAIRING,
        REGISTERED
    }

    /**
     * Always returns null; the result carries no outcome, and success or failure shows up only
     * through connection state and scheduled reconnects.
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
            // Set before any connect work, so state observers see REGISTERED recovery even if the
            // attempt below fails.
            setRecoveryMode(RecoveryMode.REGISTERED, reason = "reconnectAndStartSignalRService() called")

            // getAndSet makes network observation start at most once per service instance, even
            // across repeated or concurrent reconnect calls.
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
            // The background reconnect loop is stopped before the manual connect, so the two do
            // not race to connect at the same time.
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
                // The 10_000 is milliseconds, so connect() returning true still gets up to ten
                // seconds to reach Connected before the attempt is treated as not ready.
                val becameConnected = waitForConnected(10_000)
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.reconnectAndStart.afterWaitForConnected becameConnected=$becameConnected" +
                            " state=${connectionManager.state.value} proxyId=${currentProxyId()}"
                    )
                }
                Timber.tag(TAG).i("waitForConnected returned=$becameConnected")

                // Both checks are required: the wait may report success while the state has
                // already moved on, and post-registration must only run against a live Connected
                // state.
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
                    // Every failure path schedules reconnect with forceRecreate and
                    // resetRegistration set, so recovery starts from a fresh connection and redoes
                    // registration.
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
            // A cancelled direct connect would otherwise leave no recovery running, because the
            // reconnect loop was cancelled further down before connecting.
            TestLog.w(
                "SIGNALR_RECOVERY direct_connect_cancelled_recovery_queued state=${connectionManager.state.value}" +
                    " generation=${connectionManager.latestGeneration} proxyId=${currentProxyId()}"
            )
            scheduleReconnect(
                reason = "reconnectAndStartSignalRService-cancelled",
                forceRecreate = true,
                resetRegistration = true
            )
            // Cancellation is rethrown after queuing recovery so the caller's coroutine still ends
            // as cancelled; swallowing it would break structured cancellation.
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
            // Cleared on every exit path (success, failure, exception and rethrown cancellation),
            // so a failed attempt never leaves later calls permanently coalesced.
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

    /**
     * Returns the connect URL and an optional query string. A stored non-blank token gives the
     * gateway URL with an access_token query; otherwise the result is a direct "/signalr" URL with
     * a null query.
     */
    internal fun determineConnectUrl(): Pair<String, String?> {
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("SignalRService.determineConnectUrl.enter")
        }
        // A blank stored token counts as missing, so an empty value falls through to the
        // direct-address branch.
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
            // The token is URL-encoded, so characters such as '+', '/' or '=' survive in the
            // query. For example, "a+b" becomes "access_token=a%2Bb".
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
            // ConnectionProperties values take precedence, and each one is read from preferences
            // independently when null. If both sources are null, the text "null" ends up in the
            // URL.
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

    companion object {
        private const val TAG = "SignalRService"
    }
}
