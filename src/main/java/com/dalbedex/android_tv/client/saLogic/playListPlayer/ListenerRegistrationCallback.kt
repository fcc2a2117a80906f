/*
 * Once the YouTube player is delivered, registers the wrapped PlaybackStateListener on it, so its
 * state changes reach the PlaylistPlayer that listener drives.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback

class ListenerRegistrationCallback(
    private val listener: PlaybackStateListener
) : YouTubePlayerCallback {
    override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
        youTubePlayer.addListener(listener)
    }
}
