/*
 * Tracks at most one outstanding inbound probe at a time, guarded by a single lock. arm creates a
 * new probe and cancels any earlier one. acceptPong matches a pong against the active probe's
 * generation and proxy id, completes that probe's deferred and records when inbound traffic was
 * last seen. fail and clear end only the exact probe instance passed in. reset cancels any waiter
 * and forgets the last inbound time.
 */
package com.dalbedex.android_tv.client.services.singletones.health

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

class InboundProbeTracker {

    private var activeProbe: Probe? = null
    private var lastInboundAt: Long? = null
    private var nextProbeId: Long = 0
    private val lock = Any()

    val lastInboundAtElapsedMs: Long?
        get() = synchronized(lock) {
            lastInboundAt
        }

    fun arm(generation: Int, proxyId: Int, nowElapsedMs: Long): Probe = synchronized(lock) {
        // Any coroutine still awaiting the replaced probe is cancelled so that it does not wait
        // forever.
        activeProbe?.completion?.cancel(CancellationException("Inbound probe was replaced by a newer probe"))
        nextProbeId += 1
        Probe(
            id = nextProbeId,
            generation = generation,
            proxyId = proxyId,
            startedAtElapsedMs = nowElapsedMs,
            completion = CompletableDeferred()
        ).also { probe ->
            activeProbe = probe
        }
    }

    fun acceptPong(
        generation: Int,
        proxyId: Int,
        payload: String,
        nowElapsedMs: Long
    ): PongResult = synchronized(lock) {
        // A pong that arrives with no probe armed is reported as Unsolicited and changes no state.
        val probe = activeProbe
            ?: return PongResult.Unsolicited

        // A mismatch leaves the active probe armed, so the correct pong can still match it later.
        if (probe.generation != generation || probe.proxyId != proxyId) {
            return PongResult.Stale(
                expectedGeneration = probe.generation,
                expectedProxyId = probe.proxyId,
                actualGeneration = generation,
                actualProxyId = proxyId
            )
        }

        val pong = Pong(payload, nowElapsedMs)
        activeProbe = null
        // The last inbound time is updated only by a matched pong, never by stale or unsolicited
        // ones.
        lastInboundAt = nowElapsedMs
        probe.completion.complete(pong)
        PongResult.Matched(probe, pong)
    }

    fun fail(probe: Probe, error: Throwable): Boolean = synchronized(lock) {
        // The identity check stops a late fail for an old probe from ending a newer one.
        if (activeProbe !== probe) return false
        activeProbe = null
        probe.completion.completeExceptionally(error)
    }

    fun clear(probe: Probe): Boolean = synchronized(lock) {
        if (activeProbe !== probe) return false
        activeProbe = null
        probe.completion.cancel(CancellationException("Inbound probe was cleared"))
        true
    }

    fun reset() {
        synchronized(lock) {
            activeProbe?.completion?.cancel(CancellationException("Inbound probe tracker was reset"))
            activeProbe = null
            lastInboundAt = null
        }
    }
}
