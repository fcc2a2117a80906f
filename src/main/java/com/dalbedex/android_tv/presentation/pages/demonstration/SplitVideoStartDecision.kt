/*
 * Holds a set of lane indices together with the reason recorded for them.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

internal data class SplitVideoStartDecision(
    val laneIndices: Set<Int>,
    val reason: SplitVideoStartReason
)
