/*
 * Runs one background worker that prepares the playlist snapshots that owners submit, one attempt
 * at a time. Callers change the pending requests under a shared lock and then wake the worker
 * through a conflated channel. The worker picks the first pending request whose retry time has
 * passed and runs `prepare` as a separate async job. It records that job as the active attempt so
 * the mutators can cancel it once no request still wants its signature. A successful attempt
 * removes every request with that signature, calls `completed` once and then each `onReady`; a
 * failed attempt backs off exponentially for as long as the signature is still requested.
 */
package com.dalbedex.android_tv.client.services

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class PlaylistPreparationQueue(
    scope: CoroutineScope,
    private val prepare: suspend (PlaylistPreparationSnapshot) -> Boolean,
    private val completed: suspend (PlaylistPreparationSnapshot) -> Unit,
    private val failed: (Throwable) -> Unit,
    private val retryDelayMs: Long = 1_000,
    private val maxRetryDelayMs: Long = 15_000
) {
    private class Request(val snapshot: PlaylistPreparationSnapshot, val onReady: () -> Unit)
    /**
     * `at` is the wall-clock time the next attempt is due; `delay` is the last back-off used,
     * which is doubled after the next failure.
     */
    private data class Retry(val at: Long, val delay: Long)

    private val lock = Any()
    /**
     * Keyed by owner and scanned in insertion order; resubmitting an owner replaces its request
     * but keeps its place in the scan.
     */
    private val requests = linkedMapOf<String, Request>()
    /**
     * Unlike `requests`, entries here are not removed on success, so `retainOwners` can still see
     * and drop owners whose playlists are already prepared.
     */
    private val owners = mutableMapOf<String, Request>()
    /**
     * Keyed by signature, so all owners with identical content share one back-off.
     */
    private val retries = mutableMapOf<String, Retry>()
    /**
     * Conflated, so any number of `trySend` calls made before the worker waits collapse into one
     * wake-up.
     */
    private val wakeUp = Channel<Unit>(Channel.CONFLATED)
    private var activeAttempt: Deferred<Boolean>? = null
    private var activeSignature: String? = null

    init {
        // Worker: prepares pending snapshots one at a time and backs off failed ones until their retry is due.
        scope.launch {
            while (isActive) {
                val now = System.currentTimeMillis()
                val snapshot = synchronized(lock) {
                    requests.values
                        .map { it.snapshot }
                        .firstOrNull { (retries[it.signature]?.at ?: 0L) <= now }
                }
                if (snapshot == null) {
                    // Sleeps until the earliest retry is due or a wake-up arrives; for example, a
                    // retry due 800 ms from now gives an 800 ms wait, and with no retries the
                    // worker waits only for a wake-up.
                    val waitMs = synchronized(lock) { retries.values.minOfOrNull { it.at } }
                        ?.let { (it - now).coerceAtLeast(0L) } ?: Long.MAX_VALUE
                    withTimeoutOrNull(waitMs) { wakeUp.receive() }
                    continue
                }

                // A separate job lets `cancelObsoleteAttempt` cancel this attempt alone while the
                // worker loop keeps running.
                val attempt = scope.async { prepare(snapshot) }
                synchronized(lock) {
                    activeAttempt = attempt
                    activeSignature = snapshot.signature
                }
                val prepared = try {
                    attempt.await()
                } catch (e: CancellationException) {
                    // Only cancellation of the worker itself ends the loop; a cancelled attempt
                    // counts as a failure.
                    if (!isActive) throw e
                    false
                } catch (e: Throwable) {
                    failed(e)
                    false
                } finally {
                    synchronized(lock) {
                        activeAttempt = null
                        activeSignature = null
                    }
                }

                if (prepared) {
                    val ready = synchronized(lock) {
                        retries.remove(snapshot.signature)
                        // One preparation satisfies every owner whose snapshot has the same
                        // signature.
                        val done = requests.filterValues { it.snapshot.signature == snapshot.signature }
                        done.keys.forEach { requests.remove(it) }
                        done.values.toList()
                    }
                    // This is empty if the owners were removed while the attempt ran; then
                    // `completed` is skipped.
                    if (ready.isNotEmpty()) {
                        try {
                            // If `completed` throws, no `onReady` runs, and the requests are
                            // already gone, so there is no retry.
                            completed(snapshot)
                            ready.forEach { it.onReady() }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            failed(e)
                        }
                    }
                } else {
                    synchronized(lock) {
                        // Only requests that are still wanted get another attempt.
                        if (requests.values.any { it.snapshot.signature == snapshot.signature }) {
                            // Back-off runs 1000, 2000, 4000, 8000 ms and then caps at 15000 ms
                            // with the defaults.
                            val delay = retries[snapshot.signature]
                                ?.let { (it.delay * 2).coerceAtMost(maxRetryDelayMs) } ?: retryDelayMs
                            retries[snapshot.signature] = Retry(System.currentTimeMillis() + delay, delay)
                        }
                    }
                }
            }
        }
    }

    val hasPending: Boolean get() = synchronized(lock) { requests.isNotEmpty() }

    /**
     * Replaces the owner's earlier request; if the running attempt's signature is no longer wanted
     * by anyone, it is cancelled.
     */
    fun submit(owner: String, snapshot: PlaylistPreparationSnapshot, onReady: () -> Unit) {
        synchronized(lock) {
            val request = Request(snapshot, onReady)
            requests[owner] = request
            owners[owner] = request
            cancelObsoleteAttempt()
        }
        wakeUp.trySend(Unit)
    }

    /**
     * Only owners starting with `prefix` are considered; those not in `required` lose both their
     * entry and any pending request.
     */
    fun retainOwners(prefix: String, required: Set<String>) {
        synchronized(lock) {
            owners.keys
                .filter { it.startsWith(prefix) && it !in required }
                .forEach {
                    owners.remove(it)
                    requests.remove(it)
                }
            cancelObsoleteAttempt()
        }
        wakeUp.trySend(Unit)
    }

    fun clear() {
        synchronized(lock) {
            requests.clear()
            owners.clear()
            retries.clear()
            cancelObsoleteAttempt()
        }
        wakeUp.trySend(Unit)
    }

    /**
     * Must be called with `lock` held. It drops retry entries for signatures nobody requests. With
     * no active attempt, the null signature is never in the set, but there is nothing to cancel.
     */
    private fun cancelObsoleteAttempt() {
        val signatures = requests.values.map { it.snapshot.signature }.toSet()
        retries.keys.retainAll(signatures)
        if (activeSignature !in signatures) activeAttempt?.cancel()
    }

}
