/*
 * Sorts PlaylistItem values by ascending position; compareValues places null before non-null.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.models.PlaylistItem

private class PlaylistItemPositionComparator<T> : Comparator<PlaylistItem> {
    override fun compare(a: PlaylistItem, b: PlaylistItem): Int =
        compareValues(a.position, b.position)
}
