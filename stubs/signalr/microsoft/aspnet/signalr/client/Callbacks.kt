// Stand-in for the ASP.NET SignalR Java client; talks to the stand-in server (stubs/server) over its HTTP long polling.
package microsoft.aspnet.signalr.client

enum class ConnectionState { Connecting, Connected, Reconnecting, Disconnected }

enum class LogLevel { Critical, Information, Verbose }

fun interface Logger {
    fun log(message: String?, level: LogLevel?)
}

// The argument is nullable: a SignalRFuture<Void> hands its callbacks null.
fun interface Action<in E> {
    fun run(obj: E?)
}

fun interface ErrorCallback {
    fun onError(error: Throwable?)
}

fun interface StateChangedCallback {
    fun stateChanged(oldState: ConnectionState, newState: ConnectionState)
}
