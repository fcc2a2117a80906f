/*
 * Paints a border for a SplitLayout as five filled rectangles (top, bottom, left, right and
 * divider), all with one paint. Each bounds change first resolves the thickness from borderSize
 * and the new width and height, then resolves and caches the rectangle geometry. draw only paints
 * that cached geometry.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitLayout

class SplitBorderDrawable(
    private val layout: SplitLayout,
    private val borderSize: Int,
    color: Int
) : Drawable() {

    private val paint = Paint().apply {
        style = Paint.Style.FILL
        // Edge smoothing is off, so rectangle edges are drawn without partial-pixel blending.
        isAntiAlias = false
        setColor(color)
    }

    /**
     * This stays null until the first bounds change, and draw paints nothing while it is null.
     */
    private var geometry: SplitBorderGeometry? = null

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)

        val thickness = SplitBorderThicknessResolver.resolve(
            borderSize = borderSize,
            width = bounds.width(),
            height = bounds.height()
        )

        geometry = SplitBorderGeometryResolver.resolve(
            layout = layout,
            left = bounds.left.toFloat(),
            top = bounds.top.toFloat(),
            right = bounds.right.toFloat(),
            bottom = bounds.bottom.toFloat(),
            thicknessPx = thickness
        )
    }

    override fun draw(canvas: Canvas) {
        val border = geometry ?: return

        border.top.draw(canvas, paint)
        border.bottom.draw(canvas, paint)
        border.left.draw(canvas, paint)
        border.right.draw(canvas, paint)
        border.divider.draw(canvas, paint)
    }

    override fun setAlpha(alpha: Int) {
        // Values outside 0..255 are clamped before being stored, and invalidateSelf requests a
        // redraw.
        paint.alpha = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun getAlpha(): Int = paint.alpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
