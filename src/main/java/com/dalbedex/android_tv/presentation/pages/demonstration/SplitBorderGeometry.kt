/*
 * Holds the five rectangles that SplitBorderDrawable recomputes on each bounds change and paints
 * in draw.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

internal data class SplitBorderGeometry(
    val top: SplitBorderRect,
    val bottom: SplitBorderRect,
    val left: SplitBorderRect,
    val right: SplitBorderRect,
    val divider: SplitBorderRect
)
