/*
 * Measures how long the page has stayed unready, so a caller can tell when recovery is due. Each
 * observe call stores the newest readiness. A ready page clears the timer; the timer starts when
 * the page first turns unready.
 */
package com.dalbedex.android_tv.presentation.components.browser

internal class MawiPageLoadingTracker {
    private var latestReadiness: MawiPageReadiness? = null
    var unreadySinceMs = 0L
        private set

    val gracePeriodMs: Long
        get() = if (latestReadiness?.documentComplete == true) COMPLETE_GRACE_MS else INCOMPLETE_GRACE_MS

    fun observe(readiness: MawiPageReadiness, nowMs: Long) {
        val previous = latestReadiness
        latestReadiness = readiness
        if (!readiness.shouldRecover) {
            unreadySinceMs = 0L
        } else if (previous?.shouldRecover != true || previous.documentComplete != readiness.documentComplete) {
            unreadySinceMs = nowMs
        }
    }

    fun isRecoveryDue(nowMs: Long): Boolean {
        return latestReadiness?.shouldRecover == true && nowMs - unreadySinceMs >= gracePeriodMs
    }

    fun reset() {
        latestReadiness = null
        unreadySinceMs = 0L
    }

    private companion object {
        const val INCOMPLETE_GRACE_MS = 120_000L
        const val COMPLETE_GRACE_MS = 30_000L
    }
}
