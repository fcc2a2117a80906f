package com.dalbedex.android_tv.presentation.pages.demonstration

/**
 * Описывает фактический прямоугольник отображения PDF в одной split-панели.
 */
data class SplitPdfLaneHitArea(
    val laneIndex: Int,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    /**
     * Проверяет, попала ли точка touchpad в изображение конкретной split-панели.
     */
    fun contains(x: Float, y: Float): Boolean = x >= left && x < right && y >= top && y < bottom
}
