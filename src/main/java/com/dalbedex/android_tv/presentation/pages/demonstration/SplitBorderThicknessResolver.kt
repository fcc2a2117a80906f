package com.dalbedex.android_tv.presentation.pages.demonstration

import kotlin.math.roundToInt

/**
 * Масштабирует толщину border-рамки относительно референсной короткой стороны 1080 px.
 */
object SplitBorderThicknessResolver {
    private const val MIN_BORDER_SIZE = 1
    private const val MAX_BORDER_SIZE = 10
    private const val REFERENCE_SHORT_SIDE_PX = 1080f
    private const val BASE_THICKNESS_PX = 2f

    /**
     * Возвращает толщину рамки в пикселях, пропорциональную короткой стороне области.
     */
    fun resolve(borderSize: Int, width: Int, height: Int): Int {
        // A zero or negative side returns 0.
        val shortSide = minOf(width, height).takeIf { it > 0 } ?: return 0
        val normalized = borderSize.coerceIn(MIN_BORDER_SIZE, MAX_BORDER_SIZE)
        // Scales linearly with the short side: size 3 on a 720 px side gives 2 * 3 * 720 / 1080 =
        // 4 px.
        val scaled = (BASE_THICKNESS_PX * normalized * shortSide) / REFERENCE_SHORT_SIDE_PX
        // At least 1 px and never more than the short side.
        return scaled.roundToInt().coerceIn(1, shortSide)
    }
}
