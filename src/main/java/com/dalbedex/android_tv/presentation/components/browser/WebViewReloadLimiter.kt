/*
 * Decides when a stalled WebView may check its backend and when it may reload. reserveCheck allows
 * a check only after the page has been unready past the stall threshold, and at most once per
 * probe interval. The outcome of a check goes to recordBackendUnavailable or
 * recordBackendReachable. A reachable backend earns a reload at once if it was marked unavailable,
 * otherwise only after the regular cooldown, and never within the minimum gap since the last
 * reload.
 */
package com.dalbedex.android_tv.presentation.components.browser

internal class WebViewReloadLimiter(
    private val stallThresholdMs: Long = 30_000L,
    private val backendProbeIntervalMs: Long = 15_000L,
    private val reloadCooldownMs: Long = 120_000L,
    private val minimumReloadGapMs: Long = 30_000L
) {
    private var nextProbeAtMs = 0L
    private var nextRegularReloadAtMs = 0L
    private var lastReloadAtMs: Long? = null
    private var backendWasUnavailable = false
    var reloadAttempts = 0
        private set

    fun reset() {
        nextProbeAtMs = 0L
        nextRegularReloadAtMs = 0L
        lastReloadAtMs = null
        backendWasUnavailable = false
        reloadAttempts = 0
    }

    fun reserveCheck(nowMs: Long, unreadySinceMs: Long): Boolean {
        // A non-positive start means no stall. For example, unready since 10000 ms with now at
        // 35000 ms gives 25 s, which is under 30 s, so no check yet.
        if (unreadySinceMs <= 0L || nowMs - unreadySinceMs < stallThresholdMs || nowMs < nextProbeAtMs) {
            return false
        }
        nextProbeAtMs = nowMs + backendProbeIntervalMs
        return true
    }

    fun recordBackendUnavailable(): Boolean {
        // Returns true only on the first unavailable report since the flag was last cleared, so a
        // caller can log an outage once.
        val shouldLog = !backendWasUnavailable
        backendWasUnavailable = true
        return shouldLog
    }

    fun recordBackendReachable(nowMs: Long): ReloadAttempt? {
        val recovered = backendWasUnavailable
        // Returning here, before the flag is cleared, keeps a restored backend marked so that it
        // still gets its backend_restored reload on a later call.
        if (lastReloadAtMs?.let { nowMs - it < minimumReloadGapMs } == true) return null
        backendWasUnavailable = false
        // The first still_loading reload is immediate, because nextRegularReloadAtMs starts at 0.
        // After that, a reload at 200000 ms blocks further ones until 320000 ms with the default
        // cooldown.
        if (!recovered && nowMs < nextRegularReloadAtMs) return null
        reloadAttempts += 1
        lastReloadAtMs = nowMs
        nextRegularReloadAtMs = nowMs + reloadCooldownMs
        return ReloadAttempt(
            number = reloadAttempts,
            reason = if (recovered) "backend_restored" else "still_loading",
            regularCooldownMs = reloadCooldownMs
        )
    }

    data class ReloadAttempt(
        val number: Int,
        val reason: String,
        val regularCooldownMs: Long
    )
}
