package com.dalbedex.android_tv.presentation.pages.demonstration

/**
 * Thread-safe timing model for one split parent.
 *
 * Each lane's timing is measured from the moment it was prepared (or from the parent start if it
 * never was) and from the parent start. A lane reports Ready at most once and Error at most once;
 * repeated calls return null, which lets renderer callers report states without coordinating
 * their call sites.
 */
internal class SplitPlaybackTimingTracker(
    private val parentStartedMs: Long,
    laneCount: Int
) {
    /**
     * Long.MIN_VALUE marks "never prepared"; a real timestamp never takes that value.
     */
    private val preparedAtMs = LongArray(laneCount) { UNSET_TIME_MS }
    private val outcomes = Array(laneCount) { SplitLaneOutcome.Pending }
    private var firstReadyReported = false

    @Synchronized
    fun markPrepared(laneIndex: Int, nowMs: Long) {
        if (laneIndex !in preparedAtMs.indices) return
        // Only the first prepare is kept, so a repeated prepare does not shorten the measured
        // time.
        if (preparedAtMs[laneIndex] == UNSET_TIME_MS) {
            preparedAtMs[laneIndex] = nowMs
        }
    }

    @Synchronized
    fun markReady(laneIndex: Int, nowMs: Long): SplitLaneTiming? {
        // Ready counts only once, and only from Pending, so a lane that already failed never
        // becomes ready.
        if (laneIndex !in outcomes.indices || outcomes[laneIndex] != SplitLaneOutcome.Pending) {
            return null
        }
        // The first lane to become ready is flagged exactly once per parent.
        val isFirstReady = !firstReadyReported
        firstReadyReported = true
        outcomes[laneIndex] = SplitLaneOutcome.Ready
        return timing(
            laneIndex = laneIndex,
            nowMs = nowMs,
            isFirstReadyLane = isFirstReady,
            isLastReadyLane = outcomes.all { it == SplitLaneOutcome.Ready }
        )
    }

    @Synchronized
    fun markError(laneIndex: Int, nowMs: Long): SplitLaneTiming? {
        // An error after Ready is still recorded once, but a second error returns null.
        if (laneIndex !in outcomes.indices || outcomes[laneIndex] == SplitLaneOutcome.Error) {
            return null
        }
        outcomes[laneIndex] = SplitLaneOutcome.Error
        return timing(laneIndex, nowMs)
    }

    private fun timing(
        laneIndex: Int,
        nowMs: Long,
        isFirstReadyLane: Boolean = false,
        isLastReadyLane: Boolean = false
    ): SplitLaneTiming {
        // Example: parent start 1000, prepare at 1500, now 1800 gives prepareMs 300 and elapsed
        // 800; an unprepared lane would give 800 for both.
        val preparedAt = preparedAtMs[laneIndex].takeUnless { it == UNSET_TIME_MS } ?: parentStartedMs
        return SplitLaneTiming(
            prepareLatencyMs = (nowMs - preparedAt).coerceAtLeast(0L),
            parentElapsedMs = (nowMs - parentStartedMs).coerceAtLeast(0L),
            isFirstReady = isFirstReadyLane,
            areBothReady = isLastReadyLane
        )
    }

    private companion object {
        const val UNSET_TIME_MS = Long.MIN_VALUE
    }
}
