/*
 * Decides whether a playlist item can be shown as a split screen; every check goes through
 * resolveLayout, so a non-null layout means supported.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import com.dalbedex.android_tv.client.enumerations.PlaylistItemType
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.PlaylistItem

object SplitPlaylistPolicy {
    const val REQUIRED_LANE_COUNT = 2
    const val LEFT_RIGHT_LAYOUT = 1
    const val TOP_BOTTOM_LAYOUT = 7

    fun isSupported(item: PlaylistItem) = resolveLayout(item) != null

    fun containsSupportedSplit(playlist: Playlist?) =
        playlist?.playlistItems?.any(::isSupported) == true

    fun isSharedFolderSplit(item: PlaylistItem) =
        item.isLocal &&
            item.playlistItemType == PlaylistItemType.LocalFile.ordinal &&
            resolveLayout(item) != null

    fun resolveLayout(item: PlaylistItem): SplitLayout? {
        // Exactly two links are required, one per lane; an item with one or three links yields
        // null.
        if (item.playlistItemLinks.size != REQUIRED_LANE_COUNT) return null
        return when {
            // A local item that is not a LocalFile is rejected even when its layout code is valid.
            item.isLocal && item.playlistItemType != PlaylistItemType.LocalFile.ordinal -> null
            item.layoutSplitViewType == LEFT_RIGHT_LAYOUT -> SplitLayout.LEFT_RIGHT
            item.layoutSplitViewType == TOP_BOTTOM_LAYOUT -> SplitLayout.TOP_BOTTOM
            else -> null
        }
    }
}
