/*
 * A single shared object that reacts to assigned-playlist events and decides where a playlist goes
 * in the queue. When a playlist is already in process, a newly assigned one goes to onAddToQueue;
 * otherwise it goes to onTopOfQueue.
 */
package com.dalbedex.android_tv.domain.provider

import com.dalbedex.android_tv.client.models.Playlist

object PlayListContentProvider : IPlayListContentProvider{

    private fun isPlaylistInProcess(): Boolean{

        return false
    }

    private fun onStateChanged(state: Boolean){}

    /**
     * isPlaylistInProcess returns false as written, so every changed assignment currently takes
     * the onTopOfQueue branch.
     */
    override fun onAssignedPlaylistChangedTo(assignedPlaylist: Playlist){
        if (isPlaylistInProcess())
            onAddToQueue(assignedPlaylist)
        else
            onTopOfQueue(assignedPlaylist)
    }

    override fun onAssignedPlaylistDismissed(){
        isPlaylistInProcess()
    }

    override fun onAssignedPlaylistContentChanged(updatedPlaylist: Playlist){
        TODO("Not yet implemented")
    }

    override fun onAddToQueue(playlist: Playlist) {
        TODO("Not yet implemented")
    }

    override fun onTopOfQueue(assignedPlaylist: Playlist) {

    }

    override fun onRemoveFromQueue() {
        TODO("Not yet implemented")
    }
}
