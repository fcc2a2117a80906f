/*
 * Models the three states of a scrolling text display: Idle with nothing to show, Show with text,
 * styling, scroll, clock and rotation settings, or Error with a message.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.models.ClockFormat
import com.dalbedex.android_tv.client.models.ClockPosition
import com.dalbedex.android_tv.client.models.ScrollDirection

sealed interface RssState {
    data object Idle : RssState

    /**
     * Colors are kept here as raw strings rather than parsed Ints.
     */
    data class Show(
        val text: String,
        val textColor: String,
        val textSize: Float,
        val scrollSpeed: Float,
        val backgroundColor: String,
        val isSecondsShown: Boolean,
        val direction: ScrollDirection,
        val clockFormat: ClockFormat,
        val clockPosition: ClockPosition,
        val positionY: Int,
        val isClockShown: Boolean,
        val rotationMode: ScreenRotationMode
    ) : RssState

    data class Error(val message: String) : RssState
}
