/*
 * Contract for playlist events: onHandle receives an action string, and four callbacks each handle
 * one kind of change.
 */
package com.dalbedex.android_tv.domain.repository

import com.dalbedex.android_tv.client.models.Playlist

interface IPlayListRepository{
     fun onAssign(playlist: Playlist);
    fun onPlay(playlist: Playlist);
     fun onUpdate(playlist: Playlist);
    fun onDelete(playlist:Playlist?);
    fun onHandle(playlist: Playlist, action: String,description:String);
}
