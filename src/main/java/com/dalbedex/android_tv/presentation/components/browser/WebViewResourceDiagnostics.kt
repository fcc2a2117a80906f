package com.dalbedex.android_tv.presentation.components.browser

/**
 * Turns a failed resource's encoded path into log-safe parts: a coarse endpoint label and, only
 * for plain static files, the path itself. Paths that may carry ids or tokens stay hidden (null).
 */
object WebViewResourceDiagnostics {
    data class ResourceEndpoint(val endpoint: String, val path: String?)

    private val STATIC_EXTENSIONS = setOf("js", "css", "map", "json", "html", "htm", "png", "jpg", "jpeg", "gif", "svg", "ico", "webp", "woff", "woff2", "ttf", "eot")
    /**
     * Only plain characters, at most 120 after the leading slash. A percent escape hides the path.
     */
    private val SAFE_STATIC_PATH = Regex("^/[A-Za-z0-9._/-]{1,120}$")
    /**
     * Segments of four or more digits, or of 16 or more hex digits and dashes, look like ids.
     * "/img/12345.png" stays hidden, while "/img/logo.png" is shown.
     */
    private val ID_LIKE_SEGMENT = Regex("(^|/)([0-9]{4,}|[0-9a-fA-F-]{16,})(/|\\.|$)")

    fun describe(encodedPath: String?): ResourceEndpoint {
        val path = encodedPath.orEmpty()
        val firstSegment = path.trimStart('/').substringBefore('/').lowercase()
        /**
         * Only the last segment's extension is read. With no dot it is "", which never counts as
         * static.
         */
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        val endpoint = when {
            path.isEmpty() || path == "/" -> "root"
            firstSegment == "api" -> "api"
            firstSegment == "signalr" -> "signalr"
            extension in STATIC_EXTENSIONS -> "static"
            else -> "other"
        }
        val visiblePath = path.takeIf {
            endpoint == "static" && SAFE_STATIC_PATH.matches(it) && !ID_LIKE_SEGMENT.containsMatchIn(it)
        }
        return ResourceEndpoint(endpoint, visiblePath)
    }
}
