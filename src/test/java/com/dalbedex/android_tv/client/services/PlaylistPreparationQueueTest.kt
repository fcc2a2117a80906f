/*
 * Checks PlaylistPreparationQueue. Submits of the same snapshot by different owners share one
 * prepare call. A failed prepare is retried with a delay that doubles up to a ceiling. Replacing
 * or dropping an owner cancels its running prepare. Each queue runs on one Default-dispatcher
 * scope, so callbacks arrive on pool threads: results go into synchronized lists, and awaitThat
 * polls them because the queue returns no handle. The scope is cancelled after each test so
 * pending retries stop.
 */
package com.dalbedex.android_tv.client.services

import com.dalbedex.android_tv.client.models.Playlist
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Collections

/**
 * The preparation queue behind FileLoader.preparePlaylist: one prepare per snapshot, retries with back-off, owners.
 * In Robolectric's sandbox (a plain Application): coroutines outside it would have Kotlin probe android.os.Build from
 * the test classpath and break the app tests that run after it in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaylistPreparationQueueTest {
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the scope and its other
     * children.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val prepared = Collections.synchronizedList(mutableListOf<Int>())
    private val failures = Collections.synchronizedList(mutableListOf<Throwable>())

    private fun snapshot(id: Int) = PlaylistPreparationSnapshot(Playlist(id = id, playlistTitle = "P$id"))

    /**
     * The third argument records the id of each prepared playlist; the fourth records each error a
     * prepare throws.
     */
    private fun queue(retryMs: Long = 1_000, maxRetryMs: Long = 15_000, prepare: suspend (PlaylistPreparationSnapshot) -> Boolean) =
        PlaylistPreparationQueue(scope, prepare, { prepared += it.playlist.id }, { failures += it }, retryMs, maxRetryMs)

    /**
     * Checks the condition every 10 ms; withTimeout throws after 5 seconds, so a condition never
     * met fails the test instead of hanging it.
     */
    private fun awaitThat(condition: () -> Boolean) = runBlocking { withTimeout(5_000) { while (!condition()) kotlinx.coroutines.delay(10) } }

    @After
    fun stop() = scope.cancel()

    @Test
    fun ownersOfTheSameSnapshotShareOnePreparation() {
        val gate = CompletableDeferred<Boolean>()
        var calls = 0
        val ready = Collections.synchronizedList(mutableListOf<String>())
        // The prepare waits on the gate, so the second submit arrives while the first prepare is
        // still running.
        val queue = queue { calls++; gate.await() }
        queue.submit("assigned", snapshot(1)) { ready += "assigned" }
        queue.submit("schedule:7", snapshot(1)) { ready += "schedule:7" }
        gate.complete(true)

        // Both owners' ready callbacks fire from the single prepare that ran.
        awaitThat { ready.size == 2 }
        assertEquals(1, calls)
        assertEquals(listOf(1), prepared)
        // Nothing is pending once every owner of the snapshot has been told it is ready.
        assertFalse(queue.hasPending)
    }

    @Test
    fun failedPreparationIsRetriedWithDoublingDelayUntilItSucceeds() {
        val attempts = Collections.synchronizedList(mutableListOf<Long>())
        var ready = false
        // Attempt 1 throws, attempts 2 to 4 return false and attempt 5 succeeds: four gaps. They
        // double from 100 to 200 to 400, and the next would be 800 but is capped at maxRetryMs, so
        // it is 400 again.
        val queue = queue(retryMs = 100, maxRetryMs = 400) {
            attempts += System.currentTimeMillis()
            when (attempts.size) {
                1 -> error("server gone")
                in 2..4 -> false
                else -> true
            }
        }
        queue.submit("assigned", snapshot(1)) { ready = true }

        awaitThat { ready }
        val gaps = attempts.zipWithNext { a, b -> b - a }
        assertEquals(4, gaps.size)
        // The gap may come up to 15 ms early (timer granularity) and up to 300 ms late (thread
        // scheduling).
        listOf(100L, 200L, 400L, 400L).forEachIndexed { i, expected ->
            assertTrue("gap $i was ${gaps[i]}", gaps[i] >= expected - 15 && gaps[i] < expected + 300)
        }
        // Only the thrown error is reported as a failure; a prepare returning false is retried
        // without being reported.
        assertEquals(1, failures.size)
    }

    @Test
    fun replacedOrDroppedOwnerCancelsItsRunningPreparation() {
        val started = Collections.synchronizedList(mutableListOf<Int>())
        val cancelled = Collections.synchronizedList(mutableListOf<Int>())
        val ready = Collections.synchronizedList(mutableListOf<Int>())
        // Playlists 1 and 2 hang until cancelled and record the cancellation in finally; playlist
        // 3 succeeds at once.
        val queue = queue { snap ->
            started += snap.playlist.id
            if (snap.playlist.id == 3) return@queue true
            try { awaitCancellation() } finally { cancelled += snap.playlist.id }
        }
        queue.submit("assigned", snapshot(1)) { ready += 1 }
        awaitThat { started == listOf(1) }
        // A new snapshot from the same owner replaces the old one, so prepare 1 is cancelled when
        // prepare 2 starts.
        queue.submit("assigned", snapshot(2)) { ready += 2 }
        awaitThat { started == listOf(1, 2) }
        assertEquals(listOf(1), cancelled)

        // Keeping no owners for "assigned" drops it: its running prepare 2 is cancelled and
        // nothing is left pending.
        queue.retainOwners("assigned", emptySet())
        awaitThat { cancelled == listOf(1, 2) }
        assertFalse(queue.hasPending)

        // The queue still takes work after the drop, and only playlist 3 ever reaches the prepared
        // callback.
        queue.submit("assigned", snapshot(3)) { ready += 3 }
        awaitThat { ready == listOf(3) }
        assertEquals(listOf(3), prepared)
    }
}
