package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import kotlin.math.roundToInt

/**
 * Computes the content / inset geometry for the combined Demonstration + RSS surface.
 *
 * The ticker thickness is the RSS height in landscape and the RSS width in portrait, capped at the
 * viewport height. Positions 1..100 interpolate the visible content height from the viewport height
 * minus the ticker thickness (position 1) down to zero (position 100).
 */
object SplitRssInsetResolver {
    private const val MIN_POSITION = 1
    private const val MAX_POSITION = 100
    /**
     * The divisor is 99 steps, not 100, so that both ends of 1..100 map exactly to full and zero.
     */
    private const val POSITION_RANGE = (MAX_POSITION - 1).toFloat()

    fun resolve(
        viewportHeight: Int,
        rssWidth: Int,
        rssHeight: Int,
        positionY: Int,
        rotationMode: ScreenRotationMode,
    ): SplitRssViewportGeometry? {
        if (viewportHeight <= 0) return null

        val rawTickerThickness =
            when (rotationMode) {
                ScreenRotationMode.Landscape,
                ScreenRotationMode.LandscapeFlipped,
                -> rssHeight
                ScreenRotationMode.Portrait,
                ScreenRotationMode.PortraitFlipped,
                -> rssWidth
            }
        // With no ticker thickness, no geometry is produced.
        if (rawTickerThickness <= 0) return null

        // A ticker taller than the viewport is capped, so the available shrink height is never
        // negative.
        val tickerThickness = rawTickerThickness.coerceAtMost(viewportHeight)
        val availableShrinkHeight = viewportHeight - tickerThickness
        val clampedPosition = positionY.coerceIn(MIN_POSITION, MAX_POSITION)
        // Position 1 gives progress 1 and position 100 gives 0. For example, a viewport of 1080, a
        // ticker of 100 and position 50 give (980 * 50 / 99) rounded, which is 495 content and 585
        // inset.
        val shrinkProgress = (MAX_POSITION - clampedPosition) / POSITION_RANGE
        val visibleContentHeight =
            (availableShrinkHeight * shrinkProgress).roundToInt().coerceIn(0, viewportHeight)
        // The content height and the inset always sum to the viewport height.
        val bottomInset = viewportHeight - visibleContentHeight

        return SplitRssViewportGeometry(
            contentHeightPx = visibleContentHeight,
            bottomInsetPx = bottomInset,
            tickerThicknessPx = tickerThickness,
        )
    }
}
