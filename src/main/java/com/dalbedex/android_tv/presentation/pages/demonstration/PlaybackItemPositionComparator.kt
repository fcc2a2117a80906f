/*
 * Orders PlaybackItem values by ascending position, using compareValues, which places null before
 * non-null.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItem

private class PlaybackItemPositionComparator<T> : Comparator<PlaybackItem> {
    override fun compare(a: PlaybackItem, b: PlaybackItem): Int =
        compareValues(a.position, b.position)
}
