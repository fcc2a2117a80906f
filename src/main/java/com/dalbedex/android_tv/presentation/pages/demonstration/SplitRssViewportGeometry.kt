package com.dalbedex.android_tv.presentation.pages.demonstration

/**
 * Pixel geometry for the combined surface at the current Demonstration Position.
 *
 * [contentHeightPx] is the visible Demonstration height, [bottomInsetPx] is the rest of the
 * viewport height below it, and [tickerThicknessPx] is the thickness of the RSS ticker.
 */
data class SplitRssViewportGeometry(
    val contentHeightPx: Int,
    val bottomInsetPx: Int,
    val tickerThicknessPx: Int,
)
