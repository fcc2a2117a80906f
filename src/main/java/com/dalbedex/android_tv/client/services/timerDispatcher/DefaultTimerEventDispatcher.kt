/*
 * Broadcasts timer events through a shared flow with no replay, so only collectors that are active
 * at emit time receive each event.
 */
package com.dalbedex.android_tv.client.services.timerDispatcher

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class DefaultTimerEventDispatcher : TimerEventDispatcher {
    /**
     * The single extra buffer slot lets one emit finish without waiting for slow collectors.
     */
    private val _events = MutableSharedFlow<TimerEvent>(extraBufferCapacity = 1)

    override val events: Flow<TimerEvent> = _events.asSharedFlow()

    override suspend fun dispatch(event: TimerEvent) {
        _events.emit(event)
    }
}
