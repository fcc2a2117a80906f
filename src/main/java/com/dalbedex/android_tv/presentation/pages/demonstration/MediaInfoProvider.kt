package com.dalbedex.android_tv.presentation.pages.demonstration

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import java.io.File

/**
 * Builds the MediaItem of a local video with the extras ExoPlayerController reads: every key is
 * always set, because Bundle.getInt/getLong give 0 for a missing key.
 */
object MediaInfoProvider {
    /**
     * mediaId is the file name, the same value PlaybackItem.path holds. An unreadable size gives
     * WRAP_CONTENT; a duration of 0 or less gives -1, so no end message is scheduled and the clip
     * plays to its end.
     */
    fun buildMediaItemWithMeta(file: File, durationMs: Long, fitToScreen: Boolean): MediaItem {
        val retriever = MediaMetadataRetriever()
        val (width, height) = try {
            runCatching {
                retriever.setDataSource(file.path)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() to
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
            }.getOrDefault(null to null)
        } finally {
            runCatching { retriever.release() }
        }
        return MediaItem.Builder()
            .setUri(Uri.fromFile(file))
            .setMediaId(file.name)
            .setRequestMetadata(
                MediaItem.RequestMetadata.Builder()
                    .setExtras(
                        bundleOf(
                            "video_width" to (width ?: ViewGroup.LayoutParams.WRAP_CONTENT),
                            "video_height" to (height ?: ViewGroup.LayoutParams.WRAP_CONTENT),
                            "video_duration" to (durationMs.takeIf { it > 0 } ?: -1L),
                            "fit_to_screen" to fitToScreen
                        )
                    ).build()
            ).build()
    }
}
