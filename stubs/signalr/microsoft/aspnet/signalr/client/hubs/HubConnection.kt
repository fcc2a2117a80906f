// Stand-in for the ASP.NET SignalR Java client; talks to the stand-in server (stubs/server) over its HTTP long polling.
package microsoft.aspnet.signalr.client.hubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import microsoft.aspnet.signalr.client.ConnectionState
import microsoft.aspnet.signalr.client.ErrorCallback
import microsoft.aspnet.signalr.client.LogLevel
import microsoft.aspnet.signalr.client.Logger
import microsoft.aspnet.signalr.client.SignalRFuture
import microsoft.aspnet.signalr.client.StateChangedCallback
import microsoft.aspnet.signalr.client.transport.ClientTransport

/**
 * A hub connection over long polling, below `{url}/signalr` (when useDefaultUrl, unless the url ends with it already),
 * with the query string added to every request: POST connect, then GET poll in a loop for the server's calls
 * (`[{"H","M","A"}]`), POST send for invocations (`{"H","I","M","A"}` answered by `{"I","R"}` or `{"I","E"}`), POST abort.
 * The callbacks run on the connection's own threads.
 */
class HubConnection(url: String, private val queryString: String?, useDefaultUrl: Boolean, val logger: Logger) {
    internal val gson = Gson()
    private val baseUrl = url.trimEnd('/').let { if (useDefaultUrl && !it.endsWith("/signalr")) "$it/signalr" else it }
    private val proxies = ConcurrentHashMap<String, HubProxy>()
    private val invocationIds = AtomicInteger()
    // Connect, invocations and abort go out one at a time, in order; the thread ends when idle.
    private val sender = ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, LinkedBlockingQueue()) { task ->
        Thread(task, "signalr-send").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }
    private val lock = Any()
    private var state = ConnectionState.Disconnected
    private var connectionId: String? = null
    private var transport: ClientTransport? = null
    private var startFuture: SignalRFuture<Void>? = null
    @Volatile private var onStateChanged: StateChangedCallback? = null
    @Volatile private var onError: ErrorCallback? = null
    @Volatile private var onConnected: Runnable? = null
    @Volatile private var onClosed: Runnable? = null

    /**
     * This stub adds a proxy in any connection state, while the SignalR Java client throws when a
     * hub proxy is created after the connection has left Disconnected.
     */
    fun createHubProxy(hubName: String): HubProxy = proxies.getOrPut(hubName.lowercase()) { HubProxy(this, hubName) }

    fun stateChanged(callback: StateChangedCallback) { onStateChanged = callback }

    fun error(callback: ErrorCallback) { onError = callback }

    fun connected(callback: Runnable) { onConnected = callback }

    fun closed(callback: Runnable) { onClosed = callback }

    fun start(transport: ClientTransport): SignalRFuture<Void> {
        val future = SignalRFuture<Void>()
        synchronized(lock) {
            if (state != ConnectionState.Disconnected) return future.also { it.triggerError(IllegalStateException("Already started")) }
            this.transport = transport
            startFuture = future
            state = ConnectionState.Connecting
        }
        changed(ConnectionState.Disconnected, ConnectionState.Connecting)
        sender.execute {
            try {
                val hubs = proxies.values.joinToString(",") { it.hubName }
                // This stub posts connect straight away, while the SignalR Java client first sends
                // a negotiate request and then connects over the chosen transport.
                val (code, body) = transport.exchange(url("connect", "hub=$hubs"), "")
                if (code != 200) throw IOException("connect answered HTTP $code")
                val id = JsonParser.parseString(body).asJsonObject.get("ConnectionId").asString
                val nowConnected = synchronized(lock) {
                    (state == ConnectionState.Connecting && startFuture === future).also {
                        if (it) { connectionId = id; state = ConnectionState.Connected }
                    }
                }
                if (nowConnected) {
                    logger.log("Connected to $baseUrl", LogLevel.Information)
                    changed(ConnectionState.Connecting, ConnectionState.Connected)
                    onConnected?.run()
                    Thread({ poll(id) }, "signalr-poll").apply { isDaemon = true }.start()
                    future.setResult(null)
                }
            } catch (e: Exception) {
                close(e)
            }
        }
        return future
    }

    /** Leaves the connection without telling the server. */
    fun disconnect() = close(null)

    /** Tells the server the connection ends, then leaves it. */
    fun stop() {
        val id = synchronized(lock) { connectionId.also { connectionId = null } }
        if (id != null) sender.execute {
            try {
                transport?.exchange(url("abort", "connectionId=$id"), "")
            } catch (e: Exception) {
                logger.log("abort failed: $e", LogLevel.Information)
            }
        }
        close(null)
    }

    internal fun send(hubName: String, method: String, args: Array<out Any?>): SignalRFuture<Void> {
        val future = SignalRFuture<Void>()
        val invocation = JsonObject().apply {
            addProperty("H", hubName)
            addProperty("I", invocationIds.incrementAndGet().toString())
            addProperty("M", method)
            add("A", gson.toJsonTree(args))
        }
        sender.execute {
            try {
                val id = synchronized(lock) { connectionId.takeIf { state == ConnectionState.Connected } }
                    ?: throw IllegalStateException("The connection is not active")
                val (code, body) = transport!!.exchange(url("send", "connectionId=$id"), invocation.toString())
                if (code != 200) throw IOException("send answered HTTP $code")
                val error = JsonParser.parseString(body).asJsonObject.get("E")
                if (error != null && !error.isJsonNull) future.triggerError(Exception(error.asString)) else future.setResult(null)
            } catch (e: Exception) {
                future.triggerError(e)
            }
        }
        return future
    }

    private fun poll(id: String) {
        try {
            while (isCurrent(id)) {
                val (code, body) = transport!!.exchange(url("poll", "connectionId=$id"), null)
                if (!isCurrent(id)) return
                if (code != 200) throw IOException("poll answered HTTP $code")
                for (element in JsonParser.parseString(body).asJsonArray) {
                    val message = element.asJsonObject
                    proxies[message.get("H").asString.lowercase()]
                        ?.dispatch(message.get("M").asString, message.getAsJsonArray("A") ?: JsonArray())
                }
            }
        } catch (e: Exception) {
            // A failed poll ends the connection here, while the SignalR Java client goes to
            // Reconnecting and retries the transport before it disconnects.
            if (isCurrent(id)) close(e)
        }
    }

    private fun isCurrent(id: String) = synchronized(lock) { state == ConnectionState.Connected && connectionId == id }

    /** Goes to Disconnected once: reports the error, the change and the closing, and settles a pending start. */
    private fun close(error: Throwable?) {
        val (oldState, future) = synchronized(lock) {
            if (state == ConnectionState.Disconnected) return
            (state to startFuture).also { state = ConnectionState.Disconnected }
        }
        if (error != null) {
            logger.log("Connection error: $error", LogLevel.Critical)
            onError?.onError(error)
        }
        changed(oldState, ConnectionState.Disconnected)
        onClosed?.run()
        if (error != null) future?.triggerError(error) else future?.cancel()
    }

    private fun changed(oldState: ConnectionState, newState: ConnectionState) {
        logger.log("State $oldState -> $newState", LogLevel.Verbose)
        onStateChanged?.stateChanged(oldState, newState)
    }

    private fun url(path: String, parameters: String) =
        "$baseUrl/$path?$parameters" + if (queryString.isNullOrEmpty()) "" else "&$queryString"
}
