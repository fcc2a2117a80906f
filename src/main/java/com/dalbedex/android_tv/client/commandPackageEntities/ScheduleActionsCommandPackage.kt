/*
 * Handles a schedule command by turning its integer action code into one of four schedule actions,
 * each run on its own background coroutine. The created, updated and turned-on actions store the
 * schedule through a new UnitOfWork repository, then prepare its playlist and start the timer
 * service. The turned-off action removes the schedule and stops its timer. Whether the timer waits
 * for the playlist download depends on whether the repository reports the schedule as active or
 * shared preferences record it as the one playing; fileLoader must be assigned before Action runs.
 */
package com.dalbedex.android_tv.client.commandPackageEntities

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.client.enumerations.ScheduleActionType
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.services.singletones.timerService.TimerSchedulerService
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.presentation.MawiOriginApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Class for action handling
 */
data class ScheduleActionsCommandPackage(
    @SerializedName("Schedule")
    var schedule: Schedule,

    @SerializedName("ScheduleActionType")
    var scheduleActionType: Int
) : AbstractCommandPackage() {

    @Transient lateinit var fileLoader: FileLoader

    @SerializedName("NotifyIconTitle") override lateinit var notifyIconTitle: String
    @SerializedName("NotifyIconText") override lateinit var notifyIconText: String


    /**
     * Returns true once the handler is launched, not when it finishes, because the launched job is
     * never awaited, so exceptions inside a handler do not reach the caller; only an unmatched
     * action code throws here.
     */
    override suspend fun Action(): Boolean {
        
        // Matches the wire integer against each enum entry's value; a code with no match gives
        // null and reaches the else branch.
        val handlingType: ScheduleActionType? = ScheduleActionType.entries
            .firstOrNull { it.value == scheduleActionType }

        Timber.tag(TAG).d("Action() handlingType=$handlingType")

        val job = when (handlingType) {
            ScheduleActionType.Created -> CoroutineScope(Dispatchers.Default).launch {
                onScheduleCreated()
            }
            ScheduleActionType.Updated -> CoroutineScope(Dispatchers.Default).launch {
                onScheduleUpdated()
            }
            ScheduleActionType.TurnedOff -> CoroutineScope(Dispatchers.Default).launch {
                onScheduleTurnedOff()
            }
            ScheduleActionType.TurnedOn -> CoroutineScope(Dispatchers.Default).launch {
                onScheduleTurnedOn()
            }
            else -> throw IllegalArgumentException("Unknown playlist handling type")
        }

        return true
    }

    private fun onScheduleCreated() {
        Timber.tag(TAG).d("onScheduleCreated() schedule=$schedule")
        UnitOfWork().schedulesRepository.update(schedule)
        downloadPlaylistAndStartTimer("created")
    }

    private fun onScheduleUpdated() {
        Timber.tag(TAG).d("onScheduleUpdated() schedule=$schedule")
        UnitOfWork().schedulesRepository.update(schedule)
        downloadPlaylistAndStartTimer("updated")
    }

    /**
     * No playlist download happens on this path, only removal from the repository and stopping the
     * timer.
     */
    private fun onScheduleTurnedOff() {
        Timber.tag(TAG).d("onScheduleTurnedOff() schedule=$schedule")
        UnitOfWork().schedulesRepository.remove(schedule)
        TimerSchedulerService.stopSchedule(MawiOriginApp.getAppContext(), schedule = schedule)
    }

    private fun onScheduleTurnedOn() {
        Timber.tag(TAG).d("onScheduleTurnedOn() schedule=$schedule")
        UnitOfWork().schedulesRepository.update(schedule)
        downloadPlaylistAndStartTimer("turned-on")
    }

    private fun downloadPlaylistAndStartTimer(reason: String) {
        // The choice is made once, from the repository and preference state read before the
        // download begins.
        if (shouldStartTimerAfterDownload()) {
            // Start the timer only once the playlist is ready
            fileLoader.preparePlaylist(
                schedule.playlist,
                "schedule:${schedule.id}"
            ) {
                TimerSchedulerService.startService(MawiOriginApp.getAppContext(), schedule)
            }
        } else {
            // Download in the background and start the timer right away
            CoroutineScope(Dispatchers.IO).launch {
                fileLoader.preparePlaylist(
                    schedule.playlist,
                    "schedule:${schedule.id}"
                )
            }
            // This runs without waiting for the IO coroutine above, so the timer can start before
            // the playlist files are prepared.
            TimerSchedulerService.startService(MawiOriginApp.getAppContext(), schedule)
        }
    }

    private fun shouldStartTimerAfterDownload(): Boolean {
        val isActiveSchedule = UnitOfWork().schedulesRepository.isActiveSchedule(schedule)
        val isSchedulePlaying = SharedPreferencesManager.getIsSchedulePlaying()
        // For example, if playing is true and the stored schedule id is 7 while schedule.id is 7,
        // this is true; a blank or unparsable stored value gives null, which never equals the id.
        val isCurrentPlayingSchedule = isSchedulePlaying && getCurrentPlayingScheduleId() == schedule.id
        val shouldStart = isActiveSchedule || isCurrentPlayingSchedule
        // Logging only, with no effect on the returned decision.
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "ScheduleActionsCommandPackage.shouldStartTimerAfterDownload schedule=" +
                    TestLog.scheduleSummary(schedule) + " isActiveSchedule=" + isActiveSchedule +
                    " isCurrentPlayingSchedule=" + isCurrentPlayingSchedule + " shouldStart=" + shouldStart
            )
        }
        return shouldStart
    }

    private fun getCurrentPlayingScheduleId(): Int? {
        // Reads the JSON of the schedule recorded under the "SchedulePlayList" key.
        val scheduleJson = SharedPreferencesManager.getValue("SchedulePlayList")
        if (scheduleJson.isBlank()) {
            return null
        }
        // runCatching turns malformed JSON into null instead of an exception.
        val scheduleId = runCatching {
            Gson().fromJson(scheduleJson, Schedule::class.java)?.id
        }.getOrNull()
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag")
                .i("ScheduleActionsCommandPackage.getCurrentPlayingScheduleId scheduleId=$scheduleId")
        }
        return scheduleId
    }

    companion object {
        private const val TAG = "ScheduleActionsCommandPackage"
    }
}
