/*
 * Filters log calls down to a fixed set of tags and events worth keeping, and scrubs text before
 * it is stored. shouldPersist first requires INFO or higher and an accepted tag. It then applies a
 * per-tag rule, which for some tags reads an event=name token from the message and checks it
 * against a private set. sanitize runs a fixed chain of regex replacements that collapse URLs to
 * their host and blank out header, token and secret values; ProductionLogRecordFactory runs it on
 * messages and throwable summaries. priorityLabel turns an android.util.Log priority into one
 * letter.
 */
package com.dalbedex.android_tv.utils.analytic.logtree

import android.util.Log

object ProductionLogPolicy {
    /**
     * Tags are matched exactly and case-sensitively; a null tag falls to else and is rejected.
     */
    fun acceptsTag(tag: String?): Boolean = when (tag) {
        "SchedulePlayback",
        "SignalRLogger",
        "MachineActionReceiver",
        "WebViewDiag",
        "MachineAppRestart",
        "MachineActionsPlanner",
        "SplitPlayback",
        "SignalRService",
        "MawiOriginApp" -> true
        else -> false
    }

    fun shouldPersist(priority: Int, tag: String?, message: String): Boolean {
        // A DEBUG or VERBOSE entry is dropped here even when its tag is accepted, so the
        // SignalRLogger branch below only decides between INFO and WARN or higher.
        if (priority < Log.INFO || !acceptsTag(tag)) return false
        // Takes the first event= token, e.g. "tick event=page_finished url=x" yields
        // page_finished, while "event=Page" yields null because only lowercase letters, digits and
        // underscores match. A null event is in no set, so the set-based tags reject it.
        val event = EVENT_REGEX.find(message)?.groupValues?.getOrNull(1)

        return when (tag) {
            "SchedulePlayback" -> event in playbackEvents
            "SignalRLogger" -> priority >= Log.WARN
            "MachineActionReceiver",
            "MachineAppRestart",
            "MachineActionsPlanner" -> true
            "WebViewDiag" -> event in persistedWebViewEvents
            "SplitPlayback" -> event in persistedSplitEvents
            "SignalRService" -> message.startsWith("onEvent_SetMachineSchedule:") ||
                message.startsWith("GetScheduleData request:")
            "MawiOriginApp" -> message.startsWith("main_process_started")
            else -> false
        }
    }

    /**
     * Order matters: both URL passes run before any header or token pass, and the
     * NUL-to-underscore swap runs last over all output. Each redaction keeps group 1, the key and
     * separator, and replaces only the value.
     */
    fun sanitize(value: String): String = value
        .replace(ABSOLUTE_URL_REGEX) { match ->
            val host = match.groupValues.getOrNull(1).orEmpty()
            if (host.isBlank()) "<redacted-url>" else "<url-host:$host>"
        }
        .replace(BARE_URL_WITH_DETAILS_REGEX) { match ->
            val host = match.value
                .substringBefore('/')
                .substringBefore('?')
                .substringBefore('#')
                .substringAfterLast('@')
                .substringBefore(':')
                .removePrefix("www.")
            if (host.isBlank()) "<redacted-url>" else "<url-host:$host>"
        }
        // Cover bare HTTP authorization schemes before the broader token redaction below.
        .replace(AUTHORIZATION_HEADER_REGEX) { match -> "${match.groupValues[1]}<redacted>" }
        .replace(COOKIE_HEADER_REGEX) { match -> "${match.groupValues[1]}<redacted>" }
        .replace(BEARER_TOKEN_REGEX) { match -> "${match.groupValues[1]}<redacted>" }
        .replace(TOKEN_VALUE_REGEX) { match -> "${match.groupValues[1]}<redacted>" }
        .replace(SENSITIVE_VALUE_REGEX) { match -> "${match.groupValues[1]}<redacted>" }
        .replace('\u0000', '_')

    /**
     * Any other priority, including Log.VERBOSE and unknown numbers, labels as V.
     */
    fun priorityLabel(priority: Int): String = when (priority) {
        Log.ERROR -> "E"
        Log.WARN -> "W"
        Log.INFO -> "I"
        Log.DEBUG -> "D"
        Log.ASSERT -> "A"
        else -> "V"
    }

    /**
     * Events persisted for the SplitPlayback tag; any other event under that tag is dropped.
     */
    private val persistedSplitEvents = setOf(
        "parent_render",
        "parent_render_skipped",
        "parent_error",
        "parent_release",
        "lane_ready",
        "lane_error",
        "lane_release_error",
        "parent_first_ready",
        "parent_both_ready",
        "parent_all_lanes_failed",
        "parent_all_lanes_empty",
        "border_geometry",
        "border_config_invalid",
        "shared_folder_lane_error",
        "shared_folder_item_error",
        "shared_folder_release_error",
        "video_decoder_initialized",
        "video_decoder_released",
        "video_input_format",
        "video_first_frame",
        "video_dropped_frames",
        "video_release_summary",
        "video_sync_armed",
        "video_sync_start",
        "video_sync_degraded",
        "video_sync_timeout",
        "pdf_gesture",
        "snapshot_capture_geometry",
        "snapshot_capture_skipped",
        "snapshot_capture_bounds_invalid",
        "snapshot_capture_failure",
        "download_ready",
        "download_incomplete",
        "download_blocked"
    )

    /**
     * Events persisted for the WebViewDiag tag.
     */
    private val persistedWebViewEvents = setOf(
        "load_requested",
        "page_started",
        "page_finished",
        "resource_error",
        "http_error",
        "console_error",
        "resource_errors_suppressed",
        "page_probe",
        "page_unready_persisted",
        "recovery_network_available",
        "recovery_check",
        "recovery_deferred",
        "recovery_cancelled",
        "recovery_reload"
    )

    /**
     * Events persisted for the SchedulePlayback tag.
     */
    private val playbackEvents = setOf(
        "start",
        "stop",
        "open_player",
        "queue_applied",
        "snapshot_applied"
    )

    /**
     * Requires whitespace or a string edge on both sides, so "xevent=start" and "event=start," do
     * not match.
     */
    private val EVENT_REGEX = Regex("(?:^|\\s)event=([a-z0-9_]+)(?:\\s|$)")
    private val ABSOLUTE_URL_REGEX =
        Regex("(?i)https?://(?:[^@/\\s]+@)?([^/:?#,\\s]+)(?::\\d+)?[^\\s)\\]}]*")

    private val BARE_URL_WITH_DETAILS_REGEX = Regex(
        "(?i)(?<![@\\w])(?:[^@/\\s]+@)?" +
            "(?:www\\.)?(?:(?:[a-z0-9-]+\\.)+[a-z]{2,}|(?:\\d{1,3}\\.){3}\\d{1,3}|localhost)" +
            "(?::\\d+)?[/?#][^\\s)\\]}]+"
    )

    /**
     * Needs at least 16 token characters, so a short word after "bearer" stays visible.
     */
    private val BEARER_TOKEN_REGEX = Regex("(?i)(bearer\\s+)[a-z0-9._~+/=-]{16,}")

    /**
     * Redacts only the first run after the scheme word up to whitespace, comma or semicolon.
     */
    private val AUTHORIZATION_HEADER_REGEX =
        Regex("(?i)(authorization\\s*[:=]\\s*)(?:bearer|basic)\\s+[^\\s,;]+")

    /**
     * Everything after the separator up to the line end is redacted.
     */
    private val COOKIE_HEADER_REGEX =
        Regex("(?i)((?:set-)?cookie\\s*[:=]\\s*)[^\\r\\n]+")

    /**
     * Matches token or access_token with optional quotes, and only values of 16 or more token
     * characters.
     */
    private val TOKEN_VALUE_REGEX = Regex(
        "(?i)([\\\"']?(?:access_)?token[\\\"']?\\s*[:=]\\s*[\\\"']?)[a-z0-9._~+/=-]{16,}"
    )

    /**
     * The value ends at whitespace, comma, semicolon, quote or closing brace, e.g. password="abc",
     * x=1 becomes password="<redacted>", x=1.
     */
    private val SENSITIVE_VALUE_REGEX = Regex(
        "(?i)([\\\"']?(?:password|passwd|secret|api[_-]?key|client[_-]?secret|session[_-]?id)[\\\"']?\\s*[:=]\\s*[\\\"']?)[^\\s,;\\\"'}]+"
    )
}
