/*
 * Outcome of acceptPong: it matched the active probe, it arrived with none armed, or it named
 * another generation or proxy id.
 */
package com.dalbedex.android_tv.client.services.singletones.health

sealed interface PongResult {
    data class Matched(val probe: Probe, val pong: Pong) : PongResult
    data object Unsolicited : PongResult
    data class Stale(
        val expectedGeneration: Int,
        val expectedProxyId: Int,
        val actualGeneration: Int,
        val actualProxyId: Int
    ) : PongResult
}
