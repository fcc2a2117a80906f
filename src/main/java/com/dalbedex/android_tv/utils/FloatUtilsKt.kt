package com.dalbedex.android_tv.utils

/**
 * Converts a percentage (1-100) into a Y-offset within a given height range.
 * 100 = top (0px), 1 = bottom (baseHeight - viewHeight)
 */
fun Float.toYOffset(baseHeight: Int, viewHeight: Int): Float {
    val safePercent = coerceIn(1f, 100f)
    val normalized = (100 - safePercent) / 99f
    return normalized * (baseHeight - viewHeight)
}
