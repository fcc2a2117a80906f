/*
 * Bitmap helpers that return new bitmaps and leave the source as it is. The overlay is drawn over
 * a fresh copy at a height taken from a percentage, and rotation goes through a matrix.
 */
package com.dalbedex.android_tv.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix

fun Bitmap.addRssOverlay(
    rssBitmap: Bitmap,
    positionPercent: Float?
): Bitmap {
    // A null percentage returns the receiver unchanged, while 100 gives y = 0, the top edge.
    return positionPercent?.let { percentage ->
        val y = percentage.toYOffset(this.height, rssBitmap.height)
        copyWithOverlay(rssBitmap, x = 0f, y = y)
    } ?: this
}

fun Bitmap.copyWithOverlay(overlay: Bitmap, x: Float = 0f, y: Float = 0f): Bitmap {
    return withCanvas {
        // The source is drawn first so the overlay lands on top of it.
        drawBitmap(this@copyWithOverlay, 0f, 0f, null)
        drawBitmap(overlay, x, y, null)
    }
}

// Creates an empty bitmap of the same size and config and lets the caller draw on it
inline fun Bitmap.withCanvas(draw: Canvas.() -> Unit): Bitmap {
    // A bitmap whose config is null falls back to ARGB_8888.
    val result = Bitmap.createBitmap(this.width, this.height, this.config ?: Bitmap.Config.ARGB_8888)
    Canvas(result).apply(draw)
    return result
}

fun Bitmap.rotateIfNeeded(rotation: Float?): Bitmap {
    if (rotation == null || rotation % 360 == 0f) return this
    val matrix = Matrix()
    // A rotation of 90 turns by -90 and 270 turns by 90. Other values that are not multiples of
    // 360, such as -90, keep the identity matrix but still make a copy.
    when ((rotation.toInt() % 360)) {
        90 -> matrix.postRotate(-90f)
        180 -> matrix.postRotate(180f)
        270 -> matrix.postRotate(90f)
    }
    return Bitmap.createBitmap(this, 0, 0, this.width, this.height, matrix, true)
}
