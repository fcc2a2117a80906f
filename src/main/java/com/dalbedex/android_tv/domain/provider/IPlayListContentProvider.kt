/*
 * Declares the callbacks a playlist provider receives when the assigned playlist changes, is
 * dismissed or has new content, plus the calls that queue a playlist or remove one.
 */
package com.dalbedex.android_tv.domain.provider

import com.dalbedex.android_tv.client.models.Playlist

interface IPlayListContentProvider {

    fun onAssignedPlaylistChangedTo(assignedPlaylist: Playlist)

    fun onAssignedPlaylistDismissed()

    fun onAssignedPlaylistContentChanged(updatedPlaylist: Playlist)

    fun onAddToQueue(assignedPlaylist: Playlist)

    fun onTopOfQueue(assignedPlaylist: Playlist)

    fun onRemoveFromQueue()
}
