package com.dalbedex.android_tv.presentation.pages.demonstration

/**
 * Выбирает PDF-панель, в пределах которой произошёл жест пульта/touchpad.
 */
internal object SplitPdfGestureTargetResolver {
    fun resolve(x: Float, y: Float, hitAreas: List<SplitPdfLaneHitArea>): Int? {
        // When areas overlap the first match in list order wins; null means no panel was hit.
        return hitAreas.firstOrNull { it.contains(x, y) }?.laneIndex
    }
}
