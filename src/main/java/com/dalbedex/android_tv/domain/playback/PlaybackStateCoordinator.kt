/*
 * Keeps one persisted record of who owns the TV's playback (a schedule, a manual start, a delayed
 * manual start or a manual stop) and moves it between those owners. Each public method runs under
 * the object's lock. It reads the current source, override occurrence, schedule JSON and screen
 * status from SharedPreferencesManager, then writes a consistent new set of them. Manual actions
 * record the schedule occurrence active at that moment, and hasManualOverrideFor compares it with
 * the schedule's current occurrence, so startSchedule is refused only for that one occurrence.
 * hasManualOverrideFor and reconcileManualOverride drop the recorded occurrence once it stops
 * matching, and stopSchedule chooses how much state to clear from the current source.
 */
package com.dalbedex.android_tv.domain.playback

import com.google.gson.Gson
import com.dalbedex.android_tv.client.enumerations.PlaybackSource
import com.dalbedex.android_tv.client.enumerations.ScreenContentMode
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.domain.schedule.ScheduleOccurrence
import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicy
import timber.log.Timber
import java.time.LocalDateTime

/**
 * Coordinates playback ownership transitions (schedule playback, manual start,
 * delayed start and manual override) stored in SharedPreferences.
 */
object PlaybackStateCoordinator {

    private const val TAG = "PlaybackStateCoordinator"

    /**
     * Always forgets the recorded override occurrence. The source and the delayed flag are reset
     * only when the stored source counts as a manual override, and the playing playlist and screen
     * status are left as they are.
     */
    @Synchronized
    fun resetSessionManualOverride() {
        val previousPlaybackSource = SharedPreferencesManager.getPlaybackSource()
        SharedPreferencesManager.saveManualOverrideOccurrence(null)
        if (previousPlaybackSource.isManualOverride) {
            Timber.tag(TAG).i("resetSessionManualOverride() source=%s", previousPlaybackSource)
            SharedPreferencesManager.savePlaybackSource(PlaybackSource.None)
            SharedPreferencesManager.saveIsPlaylistStartDelayed(false)
        } else if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag")
                .i("PlaybackStateCoordinator.resetSessionManualOverride skipped source=%s", previousPlaybackSource)
        }
    }

    /**
     * Checks whether the occurrence a manual action recorded is the one active for this schedule
     * now.
     */
    @Synchronized
    fun hasManualOverrideFor(schedule: Schedule): Boolean {
        val playbackSource = SharedPreferencesManager.getPlaybackSource()
        val manualOverrideOccurrence = SharedPreferencesManager.getManualOverrideOccurrence()
        val activeOccurrence = ScheduleTimePolicy.activeOccurrence(schedule)
        // True only when all three conditions hold; a null stored occurrence never matches, even
        // if the schedule has no active occurrence either.
        val hasOverride =
            playbackSource.isManualOverride &&
                    manualOverrideOccurrence != null &&
                    manualOverrideOccurrence == activeOccurrence

        // On a false result, if the stored override still names this schedule, its occurrence is
        // stale (for example, recorded for an earlier slot), so it is cleared. Only the occurrence
        // is cleared; the playback source stays.
        if (!hasOverride && SharedPreferencesManager.getManualOverrideScheduleId() == schedule.id) {
            clearManualOverrideFor(schedule.id, "different-or-expired-occurrence")
        }

        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "PlaybackStateCoordinator.hasManualOverrideFor scheduleId=%s source=%s override=%s active=%s hasOverride=%s",
                schedule.id,
                playbackSource,
                manualOverrideOccurrence,
                activeOccurrence,
                hasOverride
            )
        }
        return hasOverride
    }

    /**
     * Does nothing unless the stored override schedule id equals scheduleId, so a call for another
     * schedule cannot wipe the current override; reason is only logged.
     */
    @Synchronized
    fun clearManualOverrideFor(scheduleId: Int, reason: String) {
        if (SharedPreferencesManager.getManualOverrideScheduleId() != scheduleId) return

        SharedPreferencesManager.saveManualOverrideOccurrence(null)
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "MANUAL_OVERRIDE_CLEARED scheduleId=%s reason=%s",
                scheduleId,
                reason
            )
        }
    }

    /**
     * Drops the override when its schedule is missing from schedules, has no active occurrence
     * now, or no occurrence is stored. For example, an override for schedule 4 with schedule 4
     * deleted gives activeOccurrence null, which differs from the stored occurrence, so the
     * override is cleared.
     */
    @Synchronized
    fun reconcileManualOverride(schedules: List<Schedule>, reason: String) {
        val manualOverrideScheduleId = SharedPreferencesManager.getManualOverrideScheduleId() ?: return
        val manualOverrideOccurrence = SharedPreferencesManager.getManualOverrideOccurrence()
        val schedule = schedules.firstOrNull { it.id == manualOverrideScheduleId }
        val activeOccurrence = schedule?.let(ScheduleTimePolicy::activeOccurrence)

        if (manualOverrideOccurrence == null || manualOverrideOccurrence != activeOccurrence) {
            clearManualOverrideFor(manualOverrideScheduleId, reason)
        }
    }

    /**
     * Returns false and writes nothing while the schedule's current occurrence is under a manual
     * override; otherwise it makes the schedule the owner and returns true.
     */
    @Synchronized
    fun startSchedule(schedule: Schedule, reason: String): Boolean {
        if (hasManualOverrideFor(schedule)) {
            Timber.tag(TAG).i(
                "startSchedule() skipped because manual override is active. scheduleId=%s, reason=%s",
                schedule.id,
                reason
            )
            return false
        }

        Timber.tag(TAG).i("startSchedule() scheduleId=%s, reason=%s", schedule.id, reason)

        SharedPreferencesManager.savePlaybackSource(PlaybackSource.Schedule)
        // With the override occurrence now null, hasManualOverrideFor returns false for every
        // schedule until a manual action records a new occurrence.
        SharedPreferencesManager.saveManualOverrideOccurrence(null)
        SharedPreferencesManager.saveIsSchedulePlaying(true)
        SharedPreferencesManager.saveIsPlaylistStartDelayed(false)
        // The schedule is stored as JSON under this key; getCurrentPlayingSchedule parses it back,
        // and stopSchedule uses it to decide whether the schedule being stopped is the one
        // playing.
        SharedPreferencesManager.saveValue("SchedulePlayList", Gson().toJson(schedule))
        SharedPreferencesManager.savePlayingPlaylist(schedule.playlist)
        SharedPreferencesManager.savePlayingPlaylistTitle(schedule.playlist.playlistTitle)
        SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Playing)
        SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Playing)

        Timber.tag("SchedulePlayback").i(
            "event=start scheduleId=%s playlistId=%s reason=%s",
            schedule.id,
            schedule.playlistId,
            reason
        )
        return true
    }

    /**
     * Returns true only when schedule playback state was cleared; a null schedule means whatever
     * is currently playing.
     */
    @Synchronized
    fun stopSchedule(schedule: Schedule?, reason: String, force: Boolean = false): Boolean {
        val playbackSource = SharedPreferencesManager.getPlaybackSource()
        val manualOverrideScheduleId = SharedPreferencesManager.getManualOverrideScheduleId()
        val currentSchedule = getCurrentPlayingSchedule()
        val isSchedulePlaying = SharedPreferencesManager.getIsSchedulePlaying()
        val currentStatus = SharedPreferencesManager.getScreenContentStatus()

        Timber.tag(TAG).i(
            "stopSchedule() scheduleId=%s, reason=%s, force=%s, source=%s, overrideScheduleId=%s, currentScheduleId=%s, isSchedulePlaying=%s, currentStatus=%s",
            schedule?.id,
            reason,
            force,
            playbackSource,
            manualOverrideScheduleId,
            currentSchedule?.id,
            isSchedulePlaying,
            currentStatus
        )

        // Manual or delayed playback that took over this schedule's slot keeps playing: only the
        // schedule ownership fields are cleared, and false is returned.
        if (
            (playbackSource == PlaybackSource.ManualStart || playbackSource == PlaybackSource.DelayedStart) &&
            (schedule == null || manualOverrideScheduleId == schedule.id)
        ) {
            // The argument is always true inside this branch, so the ManualStart or DelayedStart
            // source is kept while the override occurrence, schedule flag and schedule JSON are
            // cleared.
            clearScheduleOwnership(playbackSource == PlaybackSource.ManualStart || playbackSource == PlaybackSource.DelayedStart)
            return false
        }

        // A manual stop tied to this schedule's slot ends when the schedule ends, so the full
        // reset to source None runs and true is returned.
        if (
            playbackSource == PlaybackSource.ManualStopped &&
            (schedule == null || manualOverrideScheduleId == schedule.id)
        ) {
            clearSchedulePlaybackState()
            return true
        }

        // A missing or unparseable stored schedule counts as current, so any stop request may
        // clear the playback.
        val isCurrentSchedule = schedule == null || currentSchedule?.id == schedule.id || currentSchedule == null
        // Covers schedule playback left without an owner: source None, schedule JSON still present
        // and the screen still Playing.
        val hasStaleSchedulePlayback = playbackSource == PlaybackSource.None &&
                SharedPreferencesManager.getValue("SchedulePlayList").isNotBlank() &&
                currentStatus == ScreenContentStatus.Playing
        // Example: source None, isSchedulePlaying false, JSON of schedule 5 stored, status
        // Playing, and stopSchedule called for schedule 7. canStop is true through the stale case,
        // but isCurrentSchedule is false, so nothing is cleared and false is returned. With force
        // and a ManualStart source for another schedule, the blank JSON makes isCurrentSchedule
        // true, so the manual playback is cleared as well.
        val canStopSchedulePlayback = force ||
                playbackSource == PlaybackSource.Schedule ||
                isSchedulePlaying ||
                hasStaleSchedulePlayback

        if (canStopSchedulePlayback && isCurrentSchedule) {
            clearSchedulePlaybackState()
            Timber.tag("SchedulePlayback").i("event=stop scheduleId=%s reason=%s", schedule?.id, reason)
            return true
        }

        Timber.tag(TAG).i(
            "stopSchedule() skipped. scheduleId=%s, shouldStop=%s, isCurrentSchedule=%s",
            schedule?.id,
            canStopSchedulePlayback,
            isCurrentSchedule
        )
        return false
    }

    /**
     * Refuses manual or delayed playback outright. For other sources it runs stopSchedule with no
     * schedule and no force, so a ManualStopped source is reset, and Schedule, flagged or stale
     * playback is cleared.
     */
    @Synchronized
    fun stopStaleSchedulePlayback(reason: String): Boolean {
        val playbackSource = SharedPreferencesManager.getPlaybackSource()
        if (playbackSource == PlaybackSource.ManualStart || playbackSource == PlaybackSource.DelayedStart) {
            Timber.tag(TAG).i("stopStaleSchedulePlayback() skipped for manual playback. source=%s", playbackSource)
            return false
        }

        return stopSchedule(null, reason)
    }

    /**
     * Makes the playlist the owner and records the occurrence active now as the override. While
     * the stored source counts as a manual override, startSchedule for that schedule is refused
     * until its occurrence changes.
     */
    @Synchronized
    fun startManual(playlist: Playlist) {
        val activeOccurrence = getCurrentActiveOccurrence()
        Timber.tag(TAG).i(
            "startManual() playlistId=%s, activeScheduleId=%s",
            playlist.id,
            activeOccurrence?.scheduleId
        )
        SharedPreferencesManager.savePlaybackSource(PlaybackSource.ManualStart)
        SharedPreferencesManager.saveManualOverrideOccurrence(activeOccurrence)
        SharedPreferencesManager.saveIsSchedulePlaying(false)
        // Blanking the schedule JSON makes getCurrentPlayingSchedule return null afterwards, which
        // stopSchedule treats as matching any schedule.
        SharedPreferencesManager.saveValue("SchedulePlayList", "")
        SharedPreferencesManager.saveIsPlaylistStartDelayed(false)
        SharedPreferencesManager.savePlayingPlaylist(playlist)
        SharedPreferencesManager.savePlayingPlaylistTitle(playlist.playlistTitle)
        SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Playing)
        SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Playing)
    }

    /**
     * Makes the same ownership change as startManual but marks the start as pending; a null
     * playlist keeps the previously stored playlist and title.
     */
    @Synchronized
    fun prepareDelayedStart(playlist: Playlist?) {
        val activeOccurrence = getCurrentActiveOccurrence()
        Timber.tag(TAG).i(
            "prepareDelayedStart() playlistId=%s, activeScheduleId=%s",
            playlist?.id,
            activeOccurrence?.scheduleId
        )
        SharedPreferencesManager.savePlaybackSource(PlaybackSource.DelayedStart)
        SharedPreferencesManager.saveManualOverrideOccurrence(activeOccurrence)
        SharedPreferencesManager.saveIsSchedulePlaying(false)
        SharedPreferencesManager.saveValue("SchedulePlayList", "")
        // completeDelayedStart proceeds only while this flag is true.
        SharedPreferencesManager.saveIsPlaylistStartDelayed(true)
        if (playlist != null) {
            SharedPreferencesManager.savePlayingPlaylist(playlist)
            SharedPreferencesManager.savePlayingPlaylistTitle(playlist.playlistTitle)
        }
        // Only a Playing screen is dropped to Waiting with its item title cleared; any other
        // status is left untouched.
        if (SharedPreferencesManager.getScreenContentStatus() == ScreenContentStatus.Playing) {
            SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Waiting)
            SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Waiting)
            SharedPreferencesManager.saveCurrentPlayingItemTitle(null)
        }
    }

    /**
     * Runs only while a delayed start is pending, meaning source DelayedStart and the flag true.
     * Clearing the flag makes a repeated call a no-op, and the override occurrence written by
     * prepareDelayedStart is kept.
     */
    @Synchronized
    fun completeDelayedStart(playlist: Playlist) {
        if (
            SharedPreferencesManager.getPlaybackSource() != PlaybackSource.DelayedStart ||
            !SharedPreferencesManager.getIsPlaylistStartDelayed()
        ) {
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag")
                    .i("PlaybackStateCoordinator.completeDelayedStart skipped: no pending delayed start")
            }
            return
        }

        Timber.tag(TAG).i("completeDelayedStart() playlistId=%s", playlist.id)
        // The source is already DelayedStart here, so it is rewritten without change.
        SharedPreferencesManager.savePlaybackSource(PlaybackSource.DelayedStart)
        SharedPreferencesManager.saveIsPlaylistStartDelayed(false)
        SharedPreferencesManager.saveIsSchedulePlaying(false)
        SharedPreferencesManager.saveValue("SchedulePlayList", "")
        SharedPreferencesManager.savePlayingPlaylist(playlist)
        SharedPreferencesManager.savePlayingPlaylistTitle(playlist.playlistTitle)
        SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Playing)
        SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Playing)
    }

    /**
     * Ends manual playback and puts the screen into Waiting with no playlist, item title, duration
     * or mode.
     */
    @Synchronized
    fun stopManual() {
        val activeOccurrence = getCurrentActiveOccurrence()
        // ManualStopped is used only while some schedule occurrence is active, so stopSchedule's
        // ManualStopped branch can reset it when that schedule stops; with none active, the source
        // returns to None.
        val nextPlaybackSource =
            if (activeOccurrence == null) PlaybackSource.None else PlaybackSource.ManualStopped
        Timber.tag(TAG).i(
            "stopManual() activeScheduleId=%s, nextSource=%s",
            activeOccurrence?.scheduleId,
            nextPlaybackSource
        )
        SharedPreferencesManager.savePlaybackSource(nextPlaybackSource)
        // clearScheduleOwnership nulls the override occurrence, so the occurrence must be saved
        // after this call, not before, or it would be lost.
        clearScheduleOwnership(true)
        SharedPreferencesManager.saveManualOverrideOccurrence(activeOccurrence)
        SharedPreferencesManager.savePlayingPlaylist(null)
        SharedPreferencesManager.savePlayingPlaylistTitle(null)
        SharedPreferencesManager.saveCurrentPlayingItemTitle(null)
        SharedPreferencesManager.saveIsPlaylistStartDelayed(false)
        SharedPreferencesManager.saveValue("Duration", "")
        SharedPreferencesManager.saveScreenContentMode(ScreenContentMode.None)
        SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Waiting)
        SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Waiting)
    }

    /**
     * True when a schedule owns playback or the screen is Playing. For example, ManualStart with
     * Playing gives true, and ManualStopped with Waiting gives false.
     */
    @Synchronized
    fun shouldKeepCurrentPlaybackAfterDownload(): Boolean {
        val playbackSource = SharedPreferencesManager.getPlaybackSource()
        val status = SharedPreferencesManager.getScreenContentStatus()
        val keepPlayback =
            playbackSource == PlaybackSource.Schedule || status == ScreenContentStatus.Playing
        Timber.tag(TAG).i(
            "shouldKeepCurrentPlaybackAfterDownload() source=%s, status=%s, keepPlayback=%s",
            playbackSource,
            status,
            keepPlayback
        )
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "PlaybackStateCoordinator.shouldKeepCurrentPlaybackAfterDownload source=%s status=%s keepPlayback=%s",
                playbackSource,
                status,
                keepPlayback
            )
        }
        return keepPlayback
    }

    /**
     * Full reset used by stopSchedule: source None, no schedule ownership, no playlist, title,
     * duration or mode, and screen Waiting.
     */
    private fun clearSchedulePlaybackState() {
        SharedPreferencesManager.savePlaybackSource(PlaybackSource.None)
        // Passing true keeps the None just written.
        clearScheduleOwnership(true)
        SharedPreferencesManager.savePlayingPlaylist(null)
        SharedPreferencesManager.savePlayingPlaylistTitle(null)
        SharedPreferencesManager.saveCurrentPlayingItemTitle(null)
        SharedPreferencesManager.saveIsPlaylistStartDelayed(false)
        SharedPreferencesManager.saveValue("Duration", "")
        SharedPreferencesManager.saveScreenContentMode(ScreenContentMode.None)
        SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Waiting)
        SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Waiting)
    }

    /**
     * When keepPlaybackSource is true the stored source is left as it is; in every case the
     * override occurrence, schedule flag and schedule JSON are cleared.
     */
    private fun clearScheduleOwnership(keepPlaybackSource: Boolean) {
        if (!keepPlaybackSource) {
            SharedPreferencesManager.savePlaybackSource(PlaybackSource.None)
        }
        SharedPreferencesManager.saveManualOverrideOccurrence(null)
        SharedPreferencesManager.saveIsSchedulePlaying(false)
        SharedPreferencesManager.saveValue("SchedulePlayList", "")
    }

    /**
     * Returns null for a blank value or for JSON that Gson cannot parse; the failure is logged,
     * not thrown.
     */
    private fun getCurrentPlayingSchedule(): Schedule? {
        val scheduleJson = SharedPreferencesManager.getValue("SchedulePlayList")
        if (scheduleJson.isBlank()) {
            return null
        }

        val result = runCatching {
            Gson().fromJson(scheduleJson, Schedule::class.java)
        }.onFailure {
            Timber.tag(TAG).w(it, "getCurrentPlayingSchedule() failed")
            TestLog.e(it, "PlaybackStateCoordinator.getCurrentPlayingSchedule failed")
        }.getOrNull()

        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "PlaybackStateCoordinator.getCurrentPlayingSchedule schedule=%s",
                TestLog.scheduleSummary(result)
            )
        }
        return result
    }

    /**
     * Finds the schedule occurrence active right now, or null if none is active or loading fails;
     * startManual, prepareDelayedStart and stopManual store the result as the override.
     */
    private fun getCurrentActiveOccurrence(): ScheduleOccurrence? {
        val occurrence = runCatching {
            // A single timestamp is used for every schedule, so all occurrences are judged at the
            // same instant.
            val now = LocalDateTime.now()
            val schedules = UnitOfWork().schedulesRepository.getAll()

            val activeOccurrences = schedules.mapNotNull { schedule ->
                ScheduleTimePolicy.activeOccurrence(schedule, now)
            }

            // The callers read this before writing a new override, so a repeated manual action
            // keeps the occurrence it already recorded. Example: schedules 3 and 8 both active,
            // nothing playing and no prior override, so schedule 8 is chosen.
            val currentPlayingSchedule = getCurrentPlayingSchedule()
            val previousManualOverride = SharedPreferencesManager.getManualOverrideOccurrence()

            // Prefer the playing schedule, then the previous override, then the highest schedule id.
            activeOccurrences.firstOrNull { it.scheduleId == currentPlayingSchedule?.id }
                ?: activeOccurrences.firstOrNull { it == previousManualOverride }
                ?: activeOccurrences.maxByOrNull { it.scheduleId }
        }.onFailure {
            // Any failure, such as the repository throwing, yields null, so stopManual falls back
            // to source None and no override is recorded.
            Timber.tag(TAG).w(it, "getCurrentActiveOccurrence() failed")
            TestLog.e(it, "PlaybackStateCoordinator.getCurrentActiveOccurrence failed")
        }.getOrNull()

        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "PlaybackStateCoordinator.getCurrentActiveOccurrence occurrence=%s",
                occurrence
            )
        }
        return occurrence
    }
}
