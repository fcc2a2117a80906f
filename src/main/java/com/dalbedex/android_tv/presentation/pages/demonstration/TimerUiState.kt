/*
 * Holds display state for a timer overlay, with colours as hex strings and a default size of 25 by
 * 25.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

data class TimerUiState(
    val timeText: String = "",
    val isVisible: Boolean = false,
    val isPaused: Boolean = false,
    val textColor: String = "#FFFFFF",
    val backgroundColor: String = "#FF0000",
    val positionX: Int = 0,
    val positionY: Int = 0,
    val width: Int = 25,
    val height: Int = 25
)
