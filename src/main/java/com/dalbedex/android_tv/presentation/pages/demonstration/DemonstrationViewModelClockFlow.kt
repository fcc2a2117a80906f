/*
 * Emits a wall-clock TimerUiState about once per second for as long as the collecting coroutine
 * stays active. The time is formatted in the device's default locale, and colors, position and
 * size are copied unchanged from the TimerConfig on every emission.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.models.TimerConfig
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.time.Duration.Companion.milliseconds

/**
 * This method sets current time to the view / represents it to the user
 */
internal suspend fun FlowCollector<TimerUiState>.emitClock(config: TimerConfig) {
    // The 24-hour pattern gives, for example, "14:05:09" when showSeconds is true and "14:05"
    // otherwise; the formatter is built once, before the loop.
    val formatter = SimpleDateFormat(
        if (config.showSeconds) "HH:mm:ss" else "HH:mm", Locale.getDefault()
    )
    while (currentCoroutineContext().isActive) {
        val now = formatter.format(Date())
        val timerUiState = TimerUiState(
            timeText = now,
            isVisible = true,
            isPaused = false,
            textColor = config.textColor,
            backgroundColor = config.backgroundColor,
            positionX = config.positionX,
            positionY = config.positionY,
            width = config.width,
            height = config.height
        )
        emit(timerUiState)
        // The wait follows the emit, so ticks are not aligned to second boundaries and can drift
        // by the time formatting takes.
        delay(1000.milliseconds)
    }
}
