/*
 * Defers loading a YouTube video until its player view is laid out. Then it loads the video muted
 * from position zero only if the lane content is still current, the view is shown and the parent
 * deadline has not passed.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.os.SystemClock
import android.view.View
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitPlaybackLane
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/** Loads a YouTube video after its view has been laid out for the current generation. */
internal class YouTubeLayoutListener(
    private val renderer: SplitPlaybackRenderer,
    private val renderGeneration: Long,
    private val parentId: String,
    private val laneIndex: Int,
    private val lane: SplitPlaybackLane,
    private val playerView: YouTubePlayerView,
    private val youTubePlayer: YouTubePlayer,
    private val videoId: String
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removed before any check, so later layout passes never load the video again, even when
        // this pass returns early.
        view.removeOnLayoutChangeListener(this)
        // A null parentDeadlineElapsedRealtime becomes 0, which every elapsedRealtime reading
        // meets, so without a deadline the video is not loaded.
        if (!renderer.isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane) ||
            !playerView.isShown ||
            SystemClock.elapsedRealtime() >= (renderer.parentDeadlineElapsedRealtime ?: 0L)
        ) {
            return
        }
        youTubePlayer.mute()
        youTubePlayer.loadVideo(videoId, 0f)
    }
}
