/*
 * Orders playback items by position in ascending natural order using compareValues.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import kotlin.comparisons.compareValues

class PositionComparator1 : Comparator<PlaybackItem> {
    override fun compare(
        a: PlaybackItem,
        b: PlaybackItem
    ) = compareValues(a.position, b.position)
}
