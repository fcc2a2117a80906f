/*
 * Holds a pong's payload and the elapsed-clock time it was received.
 */
package com.dalbedex.android_tv.client.services.singletones.health

data class Pong(
    val payload: String,
    val receivedAtElapsedMs: Long
)
