/*
 * Describes one split screen: a layout, two lanes, content stretching and an optional border.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

data class SplitPlayback(
    val layout: SplitLayout,
    val first: SplitPlaybackLane,
    val second: SplitPlaybackLane,
    val isContentStretched: Boolean,
    val border: SplitBorderSettings? = null
) {
    val lanes get() = listOf(first, second)
}
