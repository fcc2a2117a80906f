/*
 * Turns a callback-based SignalRFuture into a suspending await with a timeout. attach registers
 * cancel, done and error callbacks that share one lock and one outcomeClosed flag. The first of
 * them to find the flag false sets it and completes the shared CompletableDeferred, and later
 * callbacks do nothing. await waits on that deferred; on timeout or coroutine cancellation it
 * tries to claim the outcome the same way and marks the invocation cancelled. If a callback
 * claimed the outcome first, await takes the callback's result instead.
 */
package com.dalbedex.android_tv.client.services.singletones.connectionManager

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import microsoft.aspnet.signalr.client.SignalRFuture

class CancellableSignalRInvocation private constructor(
    private val completion: CompletableDeferred<Unit>,
    private val outcomeClosed: AtomicBoolean,
    private val cancelled: AtomicBoolean,
    private val callbackLock: Any
) {
    fun isCancelled(): Boolean = cancelled.get()

    /**
     * With timeoutMs 5000 and no callback by then, the timeout claims the outcome, sets cancelled
     * and throws TimeoutException. If done won the lock just before, the claim fails and await
     * returns normally.
     */
    suspend fun await(timeoutMs: Long) {
        require(timeoutMs > 0) { "timeoutMs must be positive" }
        try {
            val completedBeforeTimeout = withTimeoutOrNull(timeoutMs) {
                completion.await()
                true
            } ?: false
            if (!completedBeforeTimeout) {
                // The check and set happen under callbackLock, so they cannot interleave with a
                // callback's own check-and-complete.
                val timeoutClaimedOutcome = synchronized(callbackLock) {
                    if (outcomeClosed.get()) {
                        false
                    } else {
                        outcomeClosed.set(true)
                        cancelled.set(true)
                        true
                    }
                }
                if (timeoutClaimedOutcome) {
                    throw TimeoutException("SignalR invocation timed out after ${timeoutMs}ms")
                } else {
                    // Every callback completes the deferred before releasing the lock, so this
                    // second await finishes at once.
                    completion.await()
                }
            }
        } catch (cancellation: CancellationException) {
            synchronized(callbackLock) {
                if (!outcomeClosed.get()) {
                    outcomeClosed.set(true)
                    cancelled.set(true)
                }
            }
            throw cancellation
        }
    }

    companion object {
        /**
         * If onDone returns false, a successful call fails with
         * SignalRInvocationRejectedException; if onError throws, its exception replaces the
         * original.
         */
        fun attach(
            future: SignalRFuture<Void>,
            onDone: () -> Boolean = { true },
            onError: (Throwable) -> Unit = {}
        ): CancellableSignalRInvocation {
            val result = CompletableDeferred<Unit>()
            val outcomeClosed = AtomicBoolean(false)
            val cancelled = AtomicBoolean(false)
            val callbackLock = Any()

            val cancellationHandler = Runnable {
                synchronized(callbackLock) {
                    if (!outcomeClosed.get()) {
                        outcomeClosed.set(true)
                        cancelled.set(true)
                        result.completeExceptionally(CancellationException("SignalR invocation was cancelled"))
                    }
                }
            }

            // The handler is registered before isCancelled is checked, so a cancel that happened
            // earlier is still handled. The lock makes a second run do nothing.
            future.onCancelled(cancellationHandler)
            if (future.isCancelled()) {
                cancellationHandler.run()
            }

            future.done {
                synchronized(callbackLock) {
                    if (!outcomeClosed.get()) {
                        try {
                            // onDone runs under the lock, so a timeout cannot claim the outcome
                            // while it decides; if it throws, that exception becomes the failure.
                            val accepted = onDone()
                            outcomeClosed.set(true)
                            if (accepted) result.complete(Unit)
                            else result.completeExceptionally(SignalRInvocationRejectedException())
                        } catch (error: Exception) {
                            outcomeClosed.set(true)
                            result.completeExceptionally(error)
                        }
                    }
                }
            }.onError { errorValue: Throwable? ->
                synchronized(callbackLock) {
                    if (!outcomeClosed.get()) {
                        // A null error is replaced so the deferred always fails with a non-null
                        // exception.
                        val error = errorValue ?: IllegalStateException(
                            "SignalR invocation failed without an error"
                        )
                        val errorToPropagate = try {
                            onError(error)
                            error
                        } catch (callbackError: Exception) {
                            callbackError
                        }
                        outcomeClosed.set(true)
                        result.completeExceptionally(errorToPropagate)
                    }
                }
            }

            return CancellableSignalRInvocation(result, outcomeClosed, cancelled, callbackLock)
        }
    }
}
