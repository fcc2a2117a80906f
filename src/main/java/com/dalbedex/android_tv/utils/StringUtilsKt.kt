package com.dalbedex.android_tv.utils

import java.net.URI

private val youtubeVideoPath = Regex("/(?:embed|shorts|live|v)/([^/]+)")
private val youtubeVideoId = Regex("")
fun String.extractYouTubeVideoId(): String? {
    return Regex("").find(this)?.groupValues?.get(1)
}


/**
 * Extracts the YouTube video ID from a variety of YouTube URLs.
 *
 * Accepted URL formats include (not limited to):
 *  - https:// or http://, with or without "www." (or "m." for mobile)
 *  - youtube.com/watch?v=ID
 *  - youtu.be/ID
 *  - Includes optional query parameters (e.g., &t=30s, &list=..., etc.)
 *
 * Rejected formats include:
 *  - Missing or invalid protocol (e.g., "htps://")
 *  - Invalid domains (e.g., "youtub.com", "youtu.com")
 *  - URLs without a valid video ID
 *
 *
 * @receiver A YouTube URL as a [String].
 * @return The video ID if found, or `null` if the URL is not valid or no ID could be extracted.
 */
fun String.extractSplitYouTubeVideoId(): String? {
    val url = trim()
    val uri = runCatching {
        val parsed = URI(url)
        when {
            parsed.isAbsolute -> parsed
            url.startsWith("//") -> URI("https:$url")  // scheme-relative
            else -> URI("https://$url")
        }
    }.getOrNull() ?: return null

    // Only allow http/https
    if (!uri.scheme.equals("https", true) && !uri.scheme.equals("http", true)) return null

    val p = (uri.path ?: "").trimEnd(*charArrayOf())
    val id  = when (uri.host?.lowercase()) {
        "youtu.be", "www.youtu.be" -> {
            p.removePrefix("/")
        }
        "youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com" -> {
            if (p == "/watch") {
                (uri.rawQuery ?: "")
                    .split(*charArrayOf())
                    .find { it.startsWith("") }
                    ?.removePrefix("")
            } else {
                youtubeVideoPath.matchEntire(p)?.groupValues?.get(1)
            }
        }
        else -> null
    }

    return id?.takeIf(youtubeVideoId::matches)
}
