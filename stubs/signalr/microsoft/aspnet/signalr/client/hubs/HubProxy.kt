// Stand-in for the ASP.NET SignalR Java client; talks to the stand-in server (stubs/server) over its HTTP long polling.
package microsoft.aspnet.signalr.client.hubs

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import microsoft.aspnet.signalr.client.LogLevel
import microsoft.aspnet.signalr.client.SignalRFuture

fun interface SubscriptionHandler { fun run() }
fun interface SubscriptionHandler1<E1> { fun run(p1: E1) }
fun interface SubscriptionHandler2<E1, E2> { fun run(p1: E1, p2: E2) }
fun interface SubscriptionHandler3<E1, E2, E3> { fun run(p1: E1, p2: E2, p3: E3) }
fun interface SubscriptionHandler4<E1, E2, E3, E4> { fun run(p1: E1, p2: E2, p3: E3, p4: E4) }

/** One hub of a connection: hands the server's calls to the handlers registered for their method, converting each argument with Gson. */
class HubProxy internal constructor(private val connection: HubConnection, internal val hubName: String) {
    private val subscriptions = ConcurrentHashMap<String, MutableList<(JsonArray) -> Unit>>()

    fun on(eventName: String, handler: SubscriptionHandler) = subscribe(eventName) { handler.run() }

    fun <E1> on(eventName: String, handler: SubscriptionHandler1<E1>, parameter1: Class<out E1>?) =
        subscribe(eventName) { handler.run(argument(it, 0, parameter1)) }

    fun <E1, E2> on(eventName: String, handler: SubscriptionHandler2<E1, E2>, parameter1: Class<out E1>?, parameter2: Class<out E2>?) =
        subscribe(eventName) { handler.run(argument(it, 0, parameter1), argument(it, 1, parameter2)) }

    fun <E1, E2, E3> on(
        eventName: String, handler: SubscriptionHandler3<E1, E2, E3>,
        parameter1: Class<out E1>?, parameter2: Class<out E2>?, parameter3: Class<out E3>?
    ) = subscribe(eventName) { handler.run(argument(it, 0, parameter1), argument(it, 1, parameter2), argument(it, 2, parameter3)) }

    fun <E1, E2, E3, E4> on(
        eventName: String, handler: SubscriptionHandler4<E1, E2, E3, E4>,
        parameter1: Class<out E1>?, parameter2: Class<out E2>?, parameter3: Class<out E3>?, parameter4: Class<out E4>?
    ) = subscribe(eventName) {
        handler.run(argument(it, 0, parameter1), argument(it, 1, parameter2), argument(it, 2, parameter3), argument(it, 3, parameter4))
    }

    fun removeSubscription(eventName: String) {
        subscriptions.remove(eventName.lowercase())
    }

    /**
     * This always gives a Void future; the library also has an invoke that takes a result class
     * and yields the result.
     */
    fun invoke(method: String, vararg args: Any?): SignalRFuture<Void> = connection.send(hubName, method, args)

    /** Runs on the poll thread; a handler that throws is logged and the connection goes on. */
    internal fun dispatch(method: String, args: JsonArray) {
        subscriptions[method.lowercase()]?.forEach { handler ->
            try {
                handler(args)
            } catch (e: Exception) {
                connection.logger.log("Handler of $hubName.$method failed: $e", LogLevel.Critical)
            }
        }
    }

    private fun subscribe(eventName: String, handler: (JsonArray) -> Unit) {
        subscriptions.getOrPut(eventName.lowercase()) { CopyOnWriteArrayList() }.add(handler)
    }

    private fun <E> argument(args: JsonArray, index: Int, type: Class<out E>?): E =
        connection.gson.fromJson(if (index < args.size()) args[index] else JsonNull.INSTANCE, (type ?: Any::class.java) as Type)
}
