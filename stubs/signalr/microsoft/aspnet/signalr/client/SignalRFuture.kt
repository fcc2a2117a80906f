// Stand-in for the ASP.NET SignalR Java client; talks to the stand-in server (stubs/server) over its HTTP long polling.
package microsoft.aspnet.signalr.client

import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** The outcome of a start or an invocation: a result, an error or a cancellation, whichever comes first. */
class SignalRFuture<V> {
    private val lock = Any()
    private val finished = CountDownLatch(1)
    private val listeners = ArrayList<() -> Unit>()
    private var result: V? = null
    private var error: Throwable? = null
    private var cancelled = false

    fun done(action: Action<V>): SignalRFuture<V> = listen { if (error == null && !cancelled) action.run(result) }

    fun onError(callback: ErrorCallback): SignalRFuture<V> = listen { error?.let { callback.onError(it) } }

    fun onCancelled(callback: Runnable): SignalRFuture<V> = listen { if (cancelled) callback.run() }

    fun isCancelled(): Boolean = synchronized(lock) { cancelled }

    fun cancel() = finish { cancelled = true }

    /**
     * This stub's SignalRFuture does not implement java.util.concurrent.Future and offers only
     * this timed get, while the SignalR Java client's SignalRFuture implements Future and also
     * offers get without a timeout.
     */
    @Suppress("UNCHECKED_CAST")
    fun get(timeout: Long, unit: TimeUnit): V {
        if (!finished.await(timeout, unit)) throw TimeoutException("No answer within $timeout $unit")
        if (cancelled) throw CancellationException("The operation was cancelled")
        error?.let { throw ExecutionException(it) }
        return result as V
    }

    internal fun setResult(value: V?) = finish { result = value }

    internal fun triggerError(cause: Throwable) = finish { error = cause }

    private fun listen(listener: () -> Unit): SignalRFuture<V> {
        val later = synchronized(lock) { finished.count > 0 && listeners.add(listener) }
        if (!later) listener()
        return this
    }

    private fun finish(outcome: () -> Unit) {
        val waiting = synchronized(lock) {
            if (finished.count == 0L) return
            outcome()
            finished.countDown()
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { it() }
    }
}
