/*
 * Connects to a SignalR hub over long polling and binds hub method names to local handlers. The
 * constructor opens the connection at once, building the URL from ConnectionConfigs plus the hub
 * path, so hubConnection and hubProxy are set before any other member runs. Each hubProxy.on call
 * pairs a server method name with the argument types the server sends, in order. Every handler
 * shown here only writes a debug log.
 */
package com.dalbedex.android_tv.observers.signal

import android.util.Log
import com.dalbedex.android_tv.client.models.machineModel.Machine
import com.dalbedex.android_tv.data.ConnectionConfigs
import com.dalbedex.android_tv.utils.loggers.ConsoleLogger
import java.util.concurrent.ExecutionException
import microsoft.aspnet.signalr.client.ConnectionState
import microsoft.aspnet.signalr.client.StateChangedCallback
import microsoft.aspnet.signalr.client.hubs.HubConnection
import microsoft.aspnet.signalr.client.hubs.HubProxy
import microsoft.aspnet.signalr.client.transport.LongPollingTransport

class MawiSignalRObserver(private val configs: ConnectionConfigs) : IMawiSignalR {

    private lateinit var hubConnection: HubConnection
    private lateinit var hubProxy: HubProxy
    private var stateChangeCallback: StateChangedCallback? = null

    /**
     * Runs openConnection during construction because the lateinit hubConnection and hubProxy must
     * be set before observeDevicePairing or the subscription helpers touch them; otherwise access
     * throws UninitializedPropertyAccessException.
     */
    init {
        openConnection()
    }

    override fun openConnection() {
        val url = "${configs.scheme}://${configs.ip}:${configs.port}/${HUB_PATH}"
        hubConnection = HubConnection(url, null, true, ConsoleLogger())
        hubProxy = hubConnection.createHubProxy(HUB_NAME)
        // start returns a future without waiting for the connection, and the transport reuses the
        // connection's ConsoleLogger.
        hubConnection.start(LongPollingTransport(hubConnection.logger))
    }

    override fun registerDevice(device: Machine) {

    }

    override fun observeDevicePairing() {
        // The three Class arguments fix the count and types of the values the lambda receives
        // positionally.
        hubProxy.on("ConnectAndroidDevice", { userName, locationName, privateKey ->
            Log.d(TAG, "subscribesToCommands: "); }, String::class.java,  String::class.java, String::class.java
        )
    }

    private fun subscribesToStateChanges() {
        try {
            // The callback gets the old and new ConnectionState; the null branch is there because
            // the Java enum arrives as a platform type.
            hubConnection.stateChanged { oldState, newState ->
                when (newState) {
                    ConnectionState.Connecting -> {

                }
                    ConnectionState.Connected -> TODO()
                    ConnectionState.Reconnecting -> TODO()
                    ConnectionState.Disconnected -> TODO()
                    null -> TODO()
                }

            }

        } catch (ex: InterruptedException) {
            Log.e("SignalR Error", ex.localizedMessage!!)

        } catch (ex: ExecutionException) {
            Log.e("SignalR Error", ex.localizedMessage!!)
        }
    }

    /**
     * The Class arguments after each lambda must match what the server passes; RotateScreenAsync,
     * for instance, expects one Int, which is the only value logged.
     */
    private fun subscribesToCommands() {
        hubProxy.on("ConnectAndroidDevice", { userName, locationName, privateKey ->
            Log.d(TAG, "subscribesToCommands: "); }, String::class.java,  String::class.java, String::class.java
        )

        hubProxy.on("RotateScreenAsync", { orientation ->
            Log.d("SignalRService", "rotateScreen: $orientation"); }, Int::class.java
        )

        hubProxy.on("RenameLocationAsync", {
            Log.d(TAG, "subscribesToCommands: "); }, String::class.java
        )

        hubProxy.on("ZoomChanged", {
            Log.d(TAG, "subscribesToCommands: "); }, Int::class.java
        )
        hubProxy.on("FetchMachineData", {
            Log.d(TAG, "subscribesToCommands: "); }, String::class.java
        )
        hubProxy.on("EnableIdentifyScreens", {
            Log.d(TAG, "subscribesToCommands: "); }, String::class.java
        )
        hubProxy.on("DisableIdentifyScreens", {
            Log.d(TAG, "subscribesToCommands: "); }, String::class.java
        )
        hubProxy.on("ScheduleUpdated", {
            Log.d(TAG, "subscribesToCommands: "); }, String::class.java
        )
        hubProxy.on("HandlePlaylist", {
            Log.d(TAG, "subscribesToCommands: "); }, String::class.java
        )
        hubProxy.on("ChangeScreen", {
            Log.d(TAG, "subscribesToCommands: "); }, String::class.java
        )
        hubProxy.on("FetchLocalData", {
            Log.d(TAG, "subscribesToCommands: "); }, String::class.java
        )
        hubProxy.on("ReadServerMessage", {
            Log.d(TAG, "subscribesToCommands: "); }, String::class.java
        )
        hubProxy.on("ReloginDesktop", {
            Log.d(TAG, "subscribesToCommands: "); }, String::class.java
        )
    }

    companion object {
        private const val TAG = "SignalObserver"

        /**
         * HUB_NAME picks the server-side hub for createHubProxy; HUB_PATH is appended to the base
         * URL in openConnection.
         */
        const val HUB_NAME = "GatewayHub"
        const val HUB_PATH = "signalr"
    }
}
