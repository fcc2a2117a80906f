/*
 * Routes diagnostic logging through Timber under a single tag and builds one-line summaries of
 * playlists, schedules, monitors and sync packages. Info and verbose output is dropped unless
 * configureVerboseDiagnostics has set the override to true; warnings and errors are always logged.
 * Each summary passes its nested content through safeLogValue, which caps the length, replaces
 * URLs with their host, masks bearer and token values, and escapes line breaks so each entry stays
 * on one log line.
 */
package com.dalbedex.android_tv.diagnostics

import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.viewModels.machineViewModel.MachineSynchPackage
import timber.log.Timber

object TestLog {
    private const val TAG = "TestTag"
    private const val REDACTED = "<redacted>"
    /**
     * Cap applied twice in safeLogValue: once to the raw input and once to the sanitized result.
     */
    private const val MAX_VALUE_LENGTH = 700

    @Volatile
    private var verboseDiagnosticsOverride: Boolean? = null

    val verboseDiagnosticsEnabled: Boolean
        get() = verboseDiagnosticsOverride ?: false

    // Verbose diagnostics stay off unless explicitly enabled.
    fun configureVerboseDiagnostics(enabled: Boolean?) {
        verboseDiagnosticsOverride = enabled
    }

    /**
     * The message is a lambda so the string is only built when verbose diagnostics are on.
     */
    fun i(message: () -> String) {
        if (!verboseDiagnosticsEnabled) {
            return
        }

        Timber.tag(TAG).i(message())
    }

    /**
     * Like [i], at verbose level.
     */
    fun v(message: () -> String) {
        if (!verboseDiagnosticsEnabled) {
            return
        }

        Timber.tag(TAG).v(message())
    }

    /**
     * Unlike i and v, warnings are not gated by the verbose flag.
     */
    fun w(message: String) {
        Timber.tag(TAG).w(message)
    }

    fun e(error: Throwable? = null, message: String) {
        if (error == null) {
            Timber.tag(TAG).e(message)
        } else {
            Timber.tag(TAG).e(error, message)
        }
    }

    /**
     * Only the first item is described, with at most three link file ids, and the item title goes
     * through safeUrlLabel; the whole result is then sanitized and capped.
     */
    fun playlistSummary(playlist: Playlist?): String {
        if (playlist == null) {
            return "null"
        }

        val firstItems = playlist.playlistItems
            .take(1)
            .joinToString(prefix = "[", postfix = "]") { item ->
                "{id=${item.id},playlistId=${item.playlistId},pos=${item.position},type=${item.playlistItemType},title=${safeUrlLabel(item.playlistItemTitle)},file=${item.playlistFileName},links=${item.playlistItemLinks.take(3).map { it.fileId }}}"
            }

        return safeLogValue(
            "{id=${playlist.id},title=${playlist.playlistTitle},items=${playlist.playlistItems.size},$firstItems}"
        )
    }

    fun scheduleSummary(schedule: Schedule?): String {
        if (schedule == null) {
            return "null"
        }

        // True when the schedule's own playlistId disagrees with the id of its nested playlist.
        val nestedPlaylistMismatch = schedule.playlistId != schedule.playlist.id

        // The scalar schedule fields are written as they are; only the playlist tail, including
        // the closing brace, is sanitized and capped.
        return "{id=${schedule.id},monitorHandler=${schedule.monitorHandler},on=${schedule.on},type=${schedule.scheduleType},playlistId=${schedule.playlistId},nestedPlaylistId=${schedule.playlist.id},playlistMismatch=$nestedPlaylistMismatch,start=${schedule.startTime},end=${schedule.endTime},allDay=${schedule.allDay},days=${schedule.daysOfWeek},startDate=${schedule.startDate},endDate=${schedule.endDate},dateCreated=${schedule.dateCreated}," +
            safeLogValue("playlist=${playlistSummary(schedule.playlist)}}")
    }

    fun monitorSummary(monitor: Monitor?): String {
        if (monitor == null) {
            return "null"
        }

        return "{handler=${monitor.handler},screenId=${monitor.screenId},title=${monitor.title},assignedPlaylistId=${monitor.assignedPlaylistId}," +
            safeLogValue("assigned=${playlistSummary(monitor.assignedPlaylist)}}")
    }

    fun syncSummary(sync: MachineSynchPackage?): String {
        if (sync == null) {
            return "null"
        }

        // At most three schedules and three monitors are listed; their summaries are sanitized and
        // then sanitized again as one combined tail.
        val activeSchedules = sync.activeSchedules
            .take(3)
            .joinToString(prefix = "[", postfix = "]") { scheduleSummary(it) }

        val monitors = sync.monitorProfiles
            .take(3)
            .joinToString(prefix = "[", postfix = "]") { monitorSummary(it) }

        return "{physical=${sync.machinePhysicalAddress},lastUpdated=${sync.lastUpdated}," +
            safeLogValue("activeSchedules=$activeSchedules,monitors=$monitors}")
    }

    /**
     * Strings are sanitized; types not listed show only their class name, so their contents never
     * reach the log.
     */
    fun formatValue(value: Any?): String {
        return when (value) {
            null -> "null"
            is Playlist -> playlistSummary(value)
            is Schedule -> scheduleSummary(value)
            is Monitor -> monitorSummary(value)
            is MachineSynchPackage -> syncSummary(value)
            is String -> safeLogValue(value)
            else -> "<${value.javaClass.simpleName}>"
        }
    }

    private val urlRegex = Regex("""(?i)https?://[^\s)\]}]+""")
    private val urlPrefixRegex = Regex("""(?i)https?://""")
    /**
     * Captures the host after optional user info, stopping at a path, port, query, fragment, comma
     * or whitespace.
     */
    private val urlHostRegex = Regex("""(?i)^https?://(?:[^@/\s]+@)?([^/:?#,\s]+)""")
    /**
     * Must match the whole string: a scheme-less domain, IPv4 address or localhost, with an
     * optional port and path.
     */
    private val bareUrlLabelRegex = Regex(
        """(?i)^(?:[^@/\s]+@)?(?:www\.)?(?:(?:[a-z0-9-]+\.)+[a-z]{2,}|(?:\d{1,3}\.){3}\d{1,3}|localhost)(?::\d+)?(?:[/?#].*)?$"""
    )
    /**
     * Finds scheme-less hosts inside text only when a path, query or fragment follows; the
     * lookbehind skips text directly after @ or a word character.
     */
    private val bareUrlWithDetailsRegex = Regex(
        """(?i)(?<![@\w])(?:[^@/\s]+@)?(?:www\.)?(?:(?:[a-z0-9-]+\.)+[a-z]{2,}|(?:\d{1,3}\.){3}\d{1,3}|localhost)(?::\d+)?[/?#][^\s)\]}]+"""
    )
    /**
     * Keeps the "bearer " prefix in group 1 and masks a following token of 16 or more characters.
     */
    private val bearerTokenRegex = Regex("""(?i)(bearer\s+)[a-z0-9._~+/=-]{16,}""")
    private val tokenValueRegex = Regex("""(?i)([\"']?(?:access_)?token[\"']?\s*[:=]\s*[\"']?)[a-z0-9._~+/=-]{16,}""")

    /**
     * Full URLs are replaced first, and their "<url-host:...>" output is not matched again by the
     * bare pass. Redaction and escaping can lengthen the text, so it is capped again: 700
     * characters holding 10 newlines become 710, giving the first 700 plus "...<truncated:710>".
     */
    private fun safeLogValue(input: String): String {
        val truncated = input.take(MAX_VALUE_LENGTH)
        return truncated
            .replace(urlRegex) { match ->
                redactedUrl(match.value)
            }
            .replace(bareUrlWithDetailsRegex) { match ->
                redactedBareUrl(match.value)
            }
            .replace(bearerTokenRegex) { match -> "${match.groupValues[1]}$REDACTED" }
            .replace(tokenValueRegex) { match -> "${match.groupValues[1]}$REDACTED" }
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .let { sanitized ->
                if (sanitized.length <= MAX_VALUE_LENGTH) {
                    sanitized
                } else {
                    "${sanitized.take(MAX_VALUE_LENGTH)}...<truncated:${sanitized.length}>"
                }
            }
    }

    private fun safeUrlLabel(url: String?): String? {
        // Null or blank titles are returned unchanged.
        if (url == null || url.isBlank()) {
            return url
        }

        return when {
            // urlHostRegex is anchored at the start, so a title with a scheme only in its middle
            // becomes "<redacted-url>".
            urlPrefixRegex.containsMatchIn(url) -> redactedUrl(url)
            bareUrlLabelRegex.matches(url) -> redactedBareUrl(url)
            else -> url.take(180)
        }
    }

    private fun redactedUrl(url: String): String {
        val host = urlHostRegex.find(url)
            ?.groupValues
            ?.getOrNull(1)
            ?.takeIf { it.isNotBlank() }

        return if (host == null) "<redacted-url>" else "<url-host:$host>"
    }

    private fun redactedBareUrl(url: String): String {
        val host = url
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')
            .substringBefore(':')
            .removePrefix("www.")

        return if (host.isBlank()) "<redacted-url>" else "<url-host:$host>"
    }
}
