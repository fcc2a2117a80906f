package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.models.TimerConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.Duration.Companion.milliseconds

/**
 * Sends the countdown state every second while the timer is running
 * and decrements the remaining seconds; while paused or finished it only waits.
 */
internal suspend fun DemonstrationViewModel.runCountdownTicker(
    scope: CoroutineScope,
    producer: ProducerScope<TimerUiState>,
    isPaused: Ref.BooleanRef,
    remainingSeconds: Ref.LongRef,
    config: TimerConfig
) {
    while (scope.isActive) {
        // The zero value is still sent before stopping, so a 3-second interval shows 3, 2, 1, 0.
        // Once remainingSeconds reaches -1 the ticker only waits.
        if (!isPaused.element && remainingSeconds.element >= 0) {
            val state = createCountdownUiState(
                remainingSeconds.element,
                false,
                config
            )
            producer.send(state)
            // The decrement comes before the delay, so a Restart arriving during it is shown as given.
            remainingSeconds.element--
            delay(1000.milliseconds)
        } else {
            // The state built here is never sent, so a paused or finished timer sends nothing.
            createCountdownUiState(remainingSeconds.element, isPaused.element, config)
            delay(1000)
        }
    }
}
