package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.models.PlaylistItem

/**
 * Compares two PlaylistItem objects based on their position.
 * This is used to sort PlaylistItems in ascending position order.
 */
class PlaylistItemPositionComparator : Comparator<PlaylistItem> {
    override fun compare(o1: PlaylistItem, o2: PlaylistItem): Int {
        // compareValues avoids subtraction overflow, and a null position, if allowed, sorts before
        // any non-null one.
        return compareValues(o1.position, o2.position)
    }
}
