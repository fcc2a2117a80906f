/*
 * Forwards every value from the model's timer-logic flow for the given config into the calling
 * collector.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.models.TimerConfig

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Any?>.emitTimerLogic(model: DemonstrationViewModel, config: TimerConfig) = emitAll(model.handleTimerLogic(config))
