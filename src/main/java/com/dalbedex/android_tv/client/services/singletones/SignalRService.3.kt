package com.dalbedex.android_tv.client.services.singletones

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbedex.android_tv.JSONActions
import com.dalbedex.android_tv.client.commandPackageEntities.ChangeScreenCommandPackage
import com.dalbedex.android_tv.client.commandPackageEntities.PlayerActionsCommandPackage
import com.dalbedex.android_tv.client.commandPackageEntities.ScheduleActionsCommandPackage
import com.dalbedex.android_tv.client.enumerations.ScheduleActionType
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.models.UpdateMonitorProfileModelFactory
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.SyncService
import com.dalbedex.android_tv.client.services.singletones.monitorManager.MonitorManager
import com.dalbedex.android_tv.client.services.singletones.playlistManager.PlaylistItemsManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.viewModels.machineViewModel.MachineSynchPackage
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ScreenFramesContainer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class SignalRService(
    private val fileLoader: FileLoader,
) {
    private lateinit var scope: CoroutineScope

    // ---- Events ----
    private val isChangeScreenHandled = AtomicBoolean(false)

    private fun handleChangeScreen(cscp: ChangeScreenCommandPackage) {
        // The flag is set here and never cleared in this class, so only the first change-screen
        // event after construction takes this branch and every later one is logged and dropped.
        if (isChangeScreenHandled.compareAndSet(false, true)) {
            if (cscp.notifyIconTitle.startsWith("Screen renamed to")) {
                updateScreenFramesOnRename(cscp)
            }

            val previousPlaylistTitle = PlaylistItemsManager.assignedPlaylistTitle
            // The previous playlist id is read from the first item before updatePlaylistData
            // replaces the manager's data. An empty or missing list gives null.
            val previousPlaylistId = PlaylistItemsManager.assignedPlaylistsData
                ?.playlistItems
                ?.firstOrNull()
                ?.playlistId

            Timber.tag("SignalRService").i("previousPlaylistId = $previousPlaylistId")

            val newPlaylistId = cscp.screen.assignedPlaylist?.id
            val playingSchedule = SharedPreferencesManager.getPlayingPlaylist()
            val scheduledPlaylistId = playingSchedule?.id

            if (cscp.screen.assignedPlaylist != null) {
                updatePlaylistData(cscp)
                val assignedPlaylist = cscp.screen.assignedPlaylist!!
                val playlistItemsSnapshot = assignedPlaylist.playlistItems
                val isSchedulePlaying = SharedPreferencesManager.getIsSchedulePlaying()

                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.handleChangeScreen assigned branch playlistId=" +
                            "$newPlaylistId itemCount=${playlistItemsSnapshot.size} isSchedulePlaying=$isSchedulePlaying",
                    )
                }

                // Schedules that reference this playlist are updated to the new contents before
                // the playing schedule is compared and before preparation starts.
                UnitOfWork().schedulesRepository.updatePlaylistInSchedules(requireNotNull(cscp.screen.assignedPlaylist))

                // Refresh the playing schedule's playlist before the assigned playlist is prepared
                if (playlistItemsSnapshot.isNotEmpty()) {
                    updatePreferenceAsync { SharedPreferencesManager.saveIsPlaylistAssigned(true) }

                    if (isSchedulePlaying) {
                        val assignedPlaylistForSchedule = cscp.screen.assignedPlaylist!!
                        val currentSchedule = getCurrentPlayingSchedule()

                        // The playing schedule is refreshed only when it plays the same playlist
                        // that was just assigned. A schedule for another playlist is left alone.
                        if (currentSchedule != null && currentSchedule.playlistId == assignedPlaylistForSchedule.id) {
                            val updatedSchedule = cloneScheduleWithPlaylist(currentSchedule, assignedPlaylistForSchedule)
                            refreshCurrentScheduleSnapshotIfChanged(
                                reason = "change-screen",
                                currentSchedule = currentSchedule,
                                updatedSchedule = updatedSchedule,
                                waitForPlaylistDownload = true,
                            )
                        }
                    }
                }

                prepareAssignedPlaylist(cscp.screen.assignedPlaylist!!)
            } else {
                // With no playlist assigned, the assigned-playlist preferences are always cleared.
                // Loader state, the playing playlist and the screen status are reset only when no
                // schedule or manual playback should be kept.
                val keepPlaybackState = shouldKeepScheduleOrManualPlayback()
                if (!keepPlaybackState) {
                    fileLoader.resetState()
                }
                SharedPreferencesManager.saveIsPlaylistAssigned(false)
                SharedPreferencesManager.saveAssignedPlaylistId(null)
                SharedPreferencesManager.saveAssignedPlaylist(null)
                // An empty set releases every preparation held by the "assigned" owner.
                fileLoader.retainPreparationOwners("assigned", emptySet())
                if (!keepPlaybackState) {
                    SharedPreferencesManager.savePlayingPlaylist(null)
                    handleScreenStatusWhenScheduleNotPlaying()
                }
                removeFolderIfPlaylistNotInSchedule(previousPlaylistId, previousPlaylistTitle)
                try {
                    // A failed profile update is only printed, so the rest of the unassign
                    // handling still runs.
                    ServerInteractionProvider.updateMonitorProfile(UpdateMonitorProfileModelFactory.create())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // This decides whether new files must be pulled or the existing ones can be replayed.
            // A pull is chosen when a newly assigned playlist differs from the one currently
            // active and no media files exist, or when a schedule is playing with no media files
            // and the loader is not already handling a playlist.
            scope.launch {
                val assignedId = cscp.screen.assignedPlaylist?.id
                val scheduledId = SharedPreferencesManager.getPlayingPlaylist()?.id
                val hasMediaFiles = PlaylistItemsManager.doesPlaylistFilesExist()
                val currentPlaylistId =
                    getActivePlaylistPreview()?.id ?: fileLoader.getPreparationInputTracker().deriveCurrentPlaylistId()
                // The assigned-change reason takes precedence; the incomplete-download reason is
                // tried only when the first condition fails. A null reason means no pull is
                // needed.
                val reason = NewPullReason.ASSIGNED_CHANGED to ("assignedId=$assignedId,scheduleId=$scheduledId,currentPlaylistId=$currentPlaylistId").takeIf {
                    assignedId != null && assignedId != currentPlaylistId && !hasMediaFiles
                } ?: run {
                    if (
                        scheduledId != null &&
                        !hasMediaFiles &&
                        !fileLoader.isCurrentlyHandlingPlaylist()
                    ) {
                        NewPullReason.INCOMPLETE_PLAYLIST_DOWNLOAD to "scheduleId=$scheduledId,currentPlaylistId=$currentPlaylistId"
                    } else {
                        null
                    }
                }

                // A pull is skipped while a download is already running, even with a reason, so
                // two downloads never overlap. The status is still reported through the else
                // branch.
                if (reason != null && !fileLoader.isDownloading.get()) {
                    val (newPullReason, details) = reason
                    fileLoader.tryPullNewFiles(
                        newPullReason = newPullReason,
                        newPullDetails = details,
                    ) { handlingComplete ->
                        if (handlingComplete) sendPlayerOkStatus()
                    }
                } else {
                    // With files already on disk, playback is restarted from the last prepared
                    // seed. Any failure is swallowed so the OK status below is still sent.
                    if (hasMediaFiles) {
                        try {
                            val seed = fileLoader.getLastPreparedSeed()
                            if (seed != null) {
                                PlaylistService.startPlaylistServer(
                                    seed = seed,
                                    triggerSource = "signalr change_screen recovery kickstart",
                                )
                            }
                        } catch (_: Exception) {
                        }
                    }
                    delay(500)
                    sendPlayerOkStatus()
                }

                // The downloaded-playlist entry is dismissed 3 s after the pull or restart is
                // started, built from the manager's current fields. Missing values fall back to
                // empty strings and id 0.
                delay(3000)

                PlaylistItemsManager.removeDownloadedPlaylistFromList(
                    playlist = Playlist(
                        version = PlaylistItemsManager.playlistVersion ?: "",
                        title = PlaylistItemsManager.assignedPlaylistTitle ?: "",
                        playlistItems = PlaylistItemsManager.playlistItems,
                        id = PlaylistItemsManager.playlistId ?: 0,
                        status = PlaylistItemsManager.playlistStatus,
                        orientation = PlaylistItemsManager.playlistOrientation,
                        source = null,
                    ),
                    dismiss = true,
                )
            }
        } else {
            Timber.tag("SignalRService").w("onEvent_ChangeScreen: skipping! Event already handled")
            TestLog.w("SignalRService.handleChangeScreen skipped by AtomicBoolean")
        }
    }

    private fun handleScheduleUpdated(sacp: ScheduleActionsCommandPackage) {
        // An unknown action value gives a null type. The raw value is then used in the trigger
        // name, and the event is handled as a play rather than EndPlay.
        val actionType = ScheduleActionType.entries.firstOrNull { it.value == sacp.scheduleActionType }
        val prepareTrigger = "signalr-${actionType?.name ?: sacp.scheduleActionType}-schedule-${sacp.schedule.id}"
        Timber.tag("SignalRService").i(
            "onEvent_ScheduleUpdated screenId=%s action=%s scheduleId=%s",
            sacp.screenId,
            actionType,
            sacp.schedule.id,
        )
        scope.launch(CoroutineName("Schedule-event-${sacp.schedule.id}")) {
            val currentState = getCurrentPlayingSchedule()
            Timber.tag("TestTag").i(
                "Triggering playlist prep from $prepareTrigger: ${sacp.schedule.playlist?.title ?: "Unknown"}",
            )
            Timber.tag("SignalRService").i(
                "[$prepareTrigger] Preparing playlist from server push for schedule ${sacp.schedule.id}...",
            )

            val playlist = sacp.schedule.playlist
            if (playlist == null) {
                Timber.tag("SignalRService").w("[$prepareTrigger] sacp.schedule.playlist is null, skipping preparation")
            } else {
                // Save and activate the playlist before its files are downloaded
                Timber.tag("SignalRService").i("[$prepareTrigger] Saving and activating playlist immediately: title='${playlist.title}', status=${playlist.status}")
                // The playlist is saved and made active before its files arrive, so the player
                // switches to it at once. Preparation follows below.
                SharedPreferencesManager.savePlayingPlaylist(playlist)
                fileLoader.setPlayerHandlingCompleted()
                fileLoader.setActivePlaylist(playlist, PreparationInputKind.SCHEDULED)

                // Then prepare (download files and create schedule file)
                val updatedSchedule = Schedule(
                    scheduleszUpdated = sacp.schedule.scheduleszUpdated,
                    dayOfWeek = sacp.schedule.dayOfWeek,
                    playlist = playlist,
                    id = sacp.schedule.id,
                    playlistId = playlist.id,
                    ranking = sacp.schedule.ranking,
                    interval = sacp.schedule.interval,
                    order = sacp.schedule.order,
                    source = null,
                )
                // Passing false for EndPlay marks the playlist as not playing. Null leaves the
                // playing state to the preparation code.
                handleHandlePlaylistPrepareFile(
                    playlist = playlist,
                    isPlaying = if (actionType == ScheduleActionType.EndPlay) false else null,
                    trigger = prepareTrigger,
                    waitForPlaylistDownload = true,
                )
                // The snapshot is compared with the schedule read before this event was applied,
                // so a change is detected against the old state. The download was already awaited
                // above, so it is not awaited again.
                refreshCurrentScheduleSnapshotIfChanged(
                    reason = prepareTrigger,
                    currentSchedule = currentState,
                    updatedSchedule = updatedSchedule,
                    waitForPlaylistDownload = false,
                )
            }

            Timber.tag("TestTag").i(
                "Triggering syncData from $prepareTrigger: " +
                    "${SharedPreferencesManager.getPlayingPlaylist()?.title ?: "Unknown"}",
            )
            fileLoader.sendMachineSyncRequest(
                playerStatus = PLAY_STATUS_PLAYING,
                ctxId = "$prepareTrigger-detail-${sacp.schedule.id}",
            )

            // The preferences are written after preparation and the sync request, so the stored
            // playing state only changes once the playlist has been handled.
            if (actionType == ScheduleActionType.EndPlay) {
                Timber.tag("SignalRService").i("[$prepareTrigger] EndPlay handled for screen ${sacp.screenId}")
                SharedPreferencesManager.saveIsSchedulePlaying(false)
                SharedPreferencesManager.save("is_screen_playing", PLAY_STATUS_IDLE)
            } else {
                SharedPreferencesManager.saveIsSchedulePlaying(true)
                SharedPreferencesManager.save("is_schedule_playing", "true")
                SharedPreferencesManager.save("is_screen_playing", PLAY_STATUS_PLAYING)
                Timber.tag("SignalRService").i(
                    "[$prepareTrigger] Schedule preparation complete for schedule ${sacp.schedule.id}",
                )
            }
        }
    }

    // ---- Local data ----
    private val isFetchLocalDataHandled = AtomicBoolean(false)

    private fun resetFetchLocalDataFlag() {
        isFetchLocalDataHandled.set(false)
    }

    private fun handleFetchLocalData(ctxId: String) {
        // Requests arriving while one is being sent are dropped. The flag is cleared 500 ms after
        // the data is sent, so duplicates in that window are ignored too.
        if (isFetchLocalDataHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_FetchLocalData $ctxId")
            scope.launch {
                sendLocalDataAsync(ctxId)
                delay(500)
                resetFetchLocalDataFlag()
            }
        } else {
            Timber.tag("SignalRService").w("onEvent_FetchLocalData: skipping! Event already handled")
        }
    }

    private val isHandlePlaylistHandled = AtomicBoolean(false)

    internal fun resetHandlePlaylistFlag() {
        isHandlePlaylistHandled.set(false)
    }

    private fun handleHandlePlaylist(c: PlayerActionsCommandPackage) {
        // The flag is not cleared here. It stays set until resetHandlePlaylistFlag is called from
        // outside, and every event before that is dropped.
        if (isHandlePlaylistHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_HandlePlaylist Type: ${c.playerHandlingType}, title: ${c.notifyIconText}")
            // The service is passed in so the handler can reach it, including to call
            // resetHandlePlaylistFlag.
            scope.launch { handleHandlePlaylist1(c, this@SignalRService) }
        } else {
            Timber.tag("SignalRService").w("onEvent_HandlePlaylist: skipping! Event already handled")
            TestLog.w(
                "SignalRService.handleHandlePlaylist skipped by AtomicBoolean " +
                    "type=${c.playerHandlingType} playlist=${TestLog.playlistSummary(c.playlist)}",
            )
        }
    }

    // ---- Rename ----
    private val isRenameLocationHandled = AtomicBoolean(false)

    private val isScreenRotationHandled = AtomicBoolean(false)

    private fun resetRenameLocationFlag() {
        isRenameLocationHandled.set(false)
    }

    private fun handleRenameLocation(locationName: String) {
        // Only one rename runs at a time. The flag is cleared only at the end of the coroutine, so
        // if any step throws, later renames are skipped.
        if (isRenameLocationHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_RenameLocationAsync $locationName")
            scope.launch {
                updatePreference("locationName", locationName)
                // The physical address and monitor id are read before the frames are rewritten.
                // They are used only for the final server rename.
                val physicalAddress = SharedPreferencesManager.getValue("physicalAddress")
                val monitorId = MonitorManager.getMonitorId()
                updatePreference("monitor_title", locationName)

                val json = SharedPreferencesManager.getValue("screenFrames")
                val syncActions = SyncService as JSONActions<MachineSynchPackage>
                val framesContainer = Gson()
                    .fromJson<ScreenFramesContainer>(
                        json,
                        object : TypeToken<ScreenFramesContainer>() {}.type,
                    )
                // Each stored screen frame gets the new location name. A null screens list stays
                // null.
                val screenFrames = framesContainer
                    .copy(
                        screens = framesContainer.screens?.map {
                            it.copy(locationName = locationName)
                        },
                    )
                updatePreference("screenFrames", Gson().toJson(screenFrames))

                // The machine title is reported first, and the main screen is renamed 500 ms
                // later.
                ServerInteractionProvider.reportMachineTitle(locationName, 1000)
                delay(500)
                ServerInteractionProvider.renameMainScreenToLocationNameAsync(physicalAddress, monitorId, locationName)
                resetRenameLocationFlag()
            }
        } else {
            Timber.tag("SignalRService").w("onEvent_RenameLocationAsync: skipping! Event already handled")
        }
    }

    private fun resetScreenRotationFlag() {
        isScreenRotationHandled.set(false)
    }

}
