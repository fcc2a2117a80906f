/*
 * Describes one armed probe, whose completion resolves with the matching Pong or ends when the
 * probe is cleared, failed or replaced.
 */
package com.dalbedex.android_tv.client.services.singletones.health

import kotlinx.coroutines.CompletableDeferred

data class Probe(
    val id: Long,
    val generation: Int,
    val proxyId: Int,
    val startedAtElapsedMs: Long,
    internal val completion: CompletableDeferred<Pong>
)
