/*
 * Builds the single-thread executor that FileLoggingTree writes through. Its queue is bounded, and
 * when the queue is full the rejection handler gives up a queued task to admit the new one.
 */
package com.dalbedex.android_tv.utils.analytic.logtree

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal fun newLogWriterExecutor(
    capacity: Int,
    onDropped: () -> Unit
): ThreadPoolExecutor {
    // One core thread and one maximum thread make tasks run one at a time, in queue order.
    return ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(capacity),
        ThreadFactory { command ->
            Thread(command, "mawi-production-log").apply {
                // As a daemon thread, the writer does not keep the process alive.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        },
        // When the queue is full, the oldest queued task is discarded to make room for the new one.
        RejectedExecutionHandler { command, executor ->
            if (executor.queue.poll() != null) {
                // Reports the evicted task as dropped.
                onDropped()
            }
            // Reports the new task as dropped if it still cannot be queued.
            if (!executor.isShutdown && !executor.queue.offer(command)) {
                onDropped()
            }
        }
    )
}
