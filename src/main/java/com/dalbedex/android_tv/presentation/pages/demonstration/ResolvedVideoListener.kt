/*
 * Receives one lane's ExoPlayer events and turns them into renderer calls for readiness,
 * synchronized-start bookkeeping, logging and failure. Every handler first checks
 * isLaneContentCurrent against the captured generation, parent id, lane index and lane, and
 * returns if the lane has moved on. While synchronizedVideoPlayer exists and has not started,
 * Ready and first-frame events go to handleSynchronizedVideoReady rather than laneReady. Leaving
 * Ready in that phase revokes the lane's readiness in the start coordinator.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitPlaybackLane
import timber.log.Timber

/** Forwards one lane's ExoPlayer events to the owning renderer without reusing stale callbacks. */
internal class ResolvedVideoListener(
    private val renderer: SplitPlaybackRenderer,
    private val renderGeneration: Long,
    private val parentId: String,
    private val laneIndex: Int,
    private val lane: SplitPlaybackLane,
    private val telemetry: SplitVideoTelemetry,
    private val exoPlayer: ExoPlayer,
    private val synchronizedVideoPlayer: SplitPlaybackRenderer.SynchronizedVideoPlayer?
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (!renderer.isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return
        // Telemetry receives the raw state of current content before it is mapped to a name for
        // logging.
        telemetry.onPlaybackStateChanged(playbackState)
        val stateName = when (playbackState) {
            Player.STATE_IDLE -> "idle"
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> playbackState.toString()
        }
        Timber.tag("SplitPlayback").i(
            "event=video_state generation=%s parentId=%s lane=%s state=%s positionMs=%s durationMs=%s",
            renderGeneration,
            parentId,
            laneIndex,
            stateName,
            exoPlayer.currentPosition,
            exoPlayer.duration
        )
        if (playbackState == Player.STATE_READY) {
            if (synchronizedVideoPlayer != null && !synchronizedVideoPlayer.started) {
                // Reaching Ready cancels this lane's folder prepare watchdog, if a shared folder
                // runtime exists, before the synchronized start is attempted.
                renderer.sharedFolderRuntimes[laneIndex]?.let(renderer::cancelFolderPrepareWatchdog)
                renderer.handleSynchronizedVideoReady(renderGeneration, parentId, laneIndex, lane)
            } else {
                // A repeated, already-started, or non-synchronized video can safely report ready.
                renderer.laneReady(renderGeneration, parentId, laneIndex, lane)
            }
        } else if (synchronizedVideoPlayer != null && !synchronizedVideoPlayer.started) {
            // Idle, buffering or ended before the synchronized start puts the lane back to
            // Pending, so the barrier waits for it again; with no coordinator nothing happens.
            renderer.videoStartCoordinator?.onNotReady(laneIndex)
        }
    }

    override fun onRenderedFirstFrame() {
        if (!renderer.isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return
        // Only synchronized videos track the first frame; other players ignore this event.
        val player = synchronizedVideoPlayer ?: return
        // The flag is recorded even after start, but the ready handling is retried only while not
        // started.
        player.firstFrameRendered = true
        if (!player.started) {
            renderer.handleSynchronizedVideoReady(renderGeneration, parentId, laneIndex, lane)
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (!renderer.isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return
        Timber.tag("SplitPlayback").i(
            "event=video_format generation=%s parentId=%s lane=%s width=%s height=%s pixelRatio=%s",
            renderGeneration,
            parentId,
            laneIndex,
            videoSize.width,
            videoSize.height,
            videoSize.pixelWidthHeightRatio
        )
    }

    override fun onPlayerError(error: PlaybackException) {
        if (!renderer.isLaneContentCurrent(renderGeneration, parentId, laneIndex, lane)) return
        // The reason embeds ExoPlayer's error code name, for example
        // video-error-ERROR_CODE_IO_UNSPECIFIED.
        renderer.failLane(
            renderGeneration = renderGeneration,
            parentId = parentId,
            laneIndex = laneIndex,
            lane = lane,
            reason = "video-error-${error.errorCodeName}",
            error = error
        )
    }
}
