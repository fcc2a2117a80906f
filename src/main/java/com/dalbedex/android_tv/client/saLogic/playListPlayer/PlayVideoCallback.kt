/*
 * Once the YouTube player is ready, loads the stored video ID starting at offset 0 seconds, so
 * each call begins the video from its start.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback

class PlayVideoCallback(
    private val videoId: String
) : YouTubePlayerCallback {
    override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
        youTubePlayer.loadVideo(videoId, 0f)
    }
}
