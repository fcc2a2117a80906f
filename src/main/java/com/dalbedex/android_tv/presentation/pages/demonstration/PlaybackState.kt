package com.dalbedex.android_tv.presentation.pages.demonstration

import androidx.media3.common.MediaItem
import com.dalbedex.android_tv.client.saLogic.playListPlayer.SplitPlayback
import java.io.File

/**
 * What the playback page shows: DemonstrationViewModel writes it, PlaybackStateCollector applies
 * it. Durations are in milliseconds. The states are plain classes, so setting the same item again
 * (a one-item playlist, a second forward step) is a new value that still reaches the collector.
 */
sealed class PlaybackState {
    object IDLE : PlaybackState()

    object Close : PlaybackState()

    object EmptyPlaylist : PlaybackState()

    class Image(val file: File, val duration: Long) : PlaybackState()

    class ExVideo(val file: File, val duration: Long, val fitToScreen: Boolean) : PlaybackState()

    class PdfFile(
        val file: File,
        val pdfScrollEnabled: Boolean,
        val secondsToScrollPdfPage: Int?,
        val duration: Long,
        val initialPageIndex: Int
    ) : PlaybackState()

    class WebPage(val url: String, val zoomLevel: Int, val duration: Long) : PlaybackState()

    class YoutubeVideo(val videoId: String, val duration: Long) : PlaybackState()

    /** The whole all-video list handed to the player; the flags step within the loaded list. */
    class OnlyVideo(
        val mediaItems: List<MediaItem>,
        val isNext: Boolean = false,
        val isPrevious: Boolean = false
    ) : PlaybackState()

    class Split(
        val parentItemId: String,
        val playback: SplitPlayback,
        val duration: Long,
        val deadlineElapsedRealtime: Long
    ) : PlaybackState()
}
