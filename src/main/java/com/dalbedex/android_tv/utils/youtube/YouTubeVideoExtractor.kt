/*
 * Turns a link with a v= parameter into a direct stream URL: the ID goes to a YTExtractor, whose
 * ytFiles are read after extract returns.
 */
package com.dalbedex.android_tv.utils.youtube

import android.content.Context
import com.belnotor.kotlinyoutubeextractor.YTExtractor
import com.belnotor.kotlinyoutubeextractor.getVideoOnly

class YouTubeVideoExtractor(private val context: Context) {

    suspend fun extractVideoUrl(url: String): String {
        val videoId = getVideoId(url)
            ?: throw VideoExtractionException("Failed to get video ID from the YouTube URL")

        val youtubeExtractor = YTExtractor(
            con = context,
            CACHING = true,
            LOGGING = true,
            retryCount = 3
        )
        youtubeExtractor.extract(videoId)

        val ytFiles = youtubeExtractor.ytFiles
            ?: throw VideoExtractionException("No video URLs extracted from the YouTube video")

        // Takes the first getVideoOnly entry; an empty list or a null url throws.
        return ytFiles.getVideoOnly().firstOrNull()?.url
            ?: throw VideoExtractionException("No valid video URL found in the list of extracted URLs")
    }

    private fun getVideoId(url: String): String? {
        // Captures up to the next &, so "watch?v=abc12&t=5" yields "abc12"; a URL without v= gives
        // null.
        val regex = Regex("""v=([^&]+)""")
        return regex.find(url)?.groupValues?.get(1)
    }
}
