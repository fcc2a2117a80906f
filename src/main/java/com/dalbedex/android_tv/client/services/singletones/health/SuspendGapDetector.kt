/*
 * Returns the time between consecutive pulse calls when that gap reaches the threshold. The first
 * pulse after construction or reset only records its time.
 */
package com.dalbedex.android_tv.client.services.singletones.health

class SuspendGapDetector(private val thresholdMs: Long) {

    init {
        require(thresholdMs > 0) { "thresholdMs must be positive" }
    }

    private var previousPulseAtElapsedMs: Long? = null
    private val lock = Any()

    fun pulse(nowElapsedMs: Long): Long? = synchronized(lock) {
        val previous = previousPulseAtElapsedMs
        previousPulseAtElapsedMs = nowElapsedMs

        // A time earlier than the previous pulse returns null but still becomes the new baseline.
        // For example, with a threshold of 5000, pulses at 1000 and then 7000 return 6000.
        if (previous == null || nowElapsedMs < previous) return null

        val gapMs = nowElapsedMs - previous
        if (gapMs >= thresholdMs) gapMs else null
    }

    fun reset() {
        synchronized(lock) {
            previousPulseAtElapsedMs = null
        }
    }
}
