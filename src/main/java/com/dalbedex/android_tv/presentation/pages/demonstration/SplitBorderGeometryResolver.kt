/*
 * Turns a bounding box, a split layout and a pixel thickness into five filled rectangles: four
 * edges lying inside the box and one divider centered across the split. Returns null for an empty
 * box or a non-positive thickness.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitLayout

/**
 * Разрешает абстрактные требования split-border в финальные border-сегменты.
 */
internal object SplitBorderGeometryResolver {
    fun resolve(
        layout: SplitLayout,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        thicknessPx: Int
    ): SplitBorderGeometry? {
        val width = right - left
        val height = bottom - top
        if (width <= 0f || height <= 0f || thicknessPx <= 0) {
            return null
        }

        // Capped at the short side so no edge extends past the box; for example, thickness 10 in a
        // 6x40 box becomes 6.
        val borderThickness = thicknessPx.toFloat().coerceAtMost(minOf(width, height))
        val divider = when (layout) {
            SplitLayout.LEFT_RIGHT -> {
                // Centers the divider horizontally: with width 100 and thickness 4, it spans
                // left+48 to left+52.
                val dividerLeft = left + (width - borderThickness) / 2f
                SplitBorderRect(dividerLeft, top, dividerLeft + borderThickness, bottom)
            }

            SplitLayout.TOP_BOTTOM -> {
                val dividerTop = top + (height - borderThickness) / 2f
                SplitBorderRect(left, dividerTop, right, dividerTop + borderThickness)
            }
        }

        return SplitBorderGeometry(
            top = SplitBorderRect(left, top, right, top + borderThickness),
            bottom = SplitBorderRect(left, bottom - borderThickness, right, bottom),
            left = SplitBorderRect(left, top, left + borderThickness, bottom),
            right = SplitBorderRect(right - borderThickness, top, right, bottom),
            divider = divider
        )
    }
}
