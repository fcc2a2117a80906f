/*
 * Contract for publishing timer events and observing them as a flow.
 */
package com.dalbedex.android_tv.client.services.timerDispatcher

import kotlinx.coroutines.flow.Flow

interface TimerEventDispatcher {
    val events: Flow<TimerEvent>
    suspend fun dispatch(event: TimerEvent)
}
