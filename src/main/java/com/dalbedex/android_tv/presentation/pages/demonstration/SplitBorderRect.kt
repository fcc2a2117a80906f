package com.dalbedex.android_tv.presentation.pages.demonstration

import android.graphics.Canvas
import android.graphics.Paint

internal data class SplitBorderRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    /**
     * Рисует этот прямоугольник с уже приготовленным paint border-рамки демонстрации.
     */
    fun draw(canvas: Canvas, paint: Paint) {
        // Coordinates are passed unchanged, so the rect must already be in canvas space.
        canvas.drawRect(left, top, right, bottom, paint)
    }
}
