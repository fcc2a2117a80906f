/*
 * Turns each PlaybackState from the view model into fragment actions. It first tears down whatever
 * belongs to other states, then starts the content of the new one. Because cleanup runs before the
 * when block, a new state never keeps the split layout or the empty-playlist notice left by the
 * previous state. It also writes owner.isOnlyVideo, which PlayerEventCollector reads to choose how
 * to handle transitions and errors.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import androidx.core.view.isVisible
import androidx.media3.common.Player
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class PlaybackStateCollector(
    private val owner: DemonstrationFragment
) : FlowCollector<PlaybackState> {

    override suspend fun emit(value: PlaybackState) {
        Timber.tag("DemonstrationFragment").d("Collected state = $value")

        if (value !is PlaybackState.Split) {
            // The reason tag names the incoming state; for example, an Image state clears with
            // "state-Image".
            owner.splitPlaybackRenderer?.clear("state-${value::class.java.simpleName}")
        }
        if (value !is PlaybackState.EmptyPlaylist && owner.binding.emptyPlaylist.isVisible) {
            owner.binding.emptyPlaylist.isVisible = false
        }
        // The flag is true only while an OnlyVideo state is current, so every other state resets
        // it before the when runs.
        if (value !is PlaybackState.OnlyVideo) {
            owner.isOnlyVideo = false
        }
        if (value !is PlaybackState.YoutubeVideo) {
            owner.binding.youtubePlayer.getYouTubePlayerWhenReady(owner.YouTubePlayerReadyCallback())
        }

        when (value) {
            is PlaybackState.IDLE -> {}
            is PlaybackState.Close -> {
                owner.navigateToWaiting()
            }
            is PlaybackState.ExVideo -> {
                owner.playVideo(value.file, value.duration, value.fitToScreen)
            }

            is PlaybackState.Split -> {
                // The player is stopped before the split container is shown, and
                // PlayerEventCollector ignores its events while Split is the current state.
                owner.playerController.stop()
                owner.hideAllViewsExcept(owner.binding.splitContainer)
                owner.splitPlaybackRenderer?.render(
                    value.parentItemId,
                    value.playback,
                    value.duration,
                    value.deadlineElapsedRealtime
                )
            }

            is PlaybackState.Image -> {
                owner.showImage(value.file, value.duration)
            }

            is PlaybackState.PdfFile -> {
                owner.loadPdfFile(
                    value.file,
                    value.pdfScrollEnabled,
                    value.secondsToScrollPdfPage,
                    value.duration,
                    value.initialPageIndex
                )
            }

            is PlaybackState.WebPage -> {
                owner.showWebPage(value.url, value.zoomLevel, value.duration)
            }

            is PlaybackState.YoutubeVideo -> {
                owner.playYoutubeVideo(value.videoId, value.duration)
            }

            is PlaybackState.OnlyVideo -> {
                owner.isOnlyVideo = true
                // isNext is checked before isPrevious, so a state with both set seeks forward.
                // With neither set, the whole item list is loaded again.
                if (value.isNext) {
                    owner.playerController.seekNext()
                } else if (value.isPrevious) {
                    owner.playerController.seekPrevious()
                } else {
                    // REPEAT_MODE_ALL loops back to the first item after the last. Keeping content
                    // on reset leaves the last frame visible instead of the shutter while the
                    // player resets.
                    owner.playerController.playMediaItems(value.mediaItems, Player.REPEAT_MODE_ALL)
                    owner.binding.player.setKeepContentOnPlayerReset(true)
                }
            }

            PlaybackState.EmptyPlaylist -> {
                owner.playerController.pause()
                owner.hideAllViewsExcept(owner.binding.emptyPlaylist)
            }
        }
    }
}
