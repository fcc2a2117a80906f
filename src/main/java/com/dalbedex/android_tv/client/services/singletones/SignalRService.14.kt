package com.dalbedex.android_tv.client.services.singletones

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbedex.android_tv.JSONActions
import com.dalbedex.android_tv.client.commandPackageEntities.ChangeScreenCommandPackage
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.models.machineModel.Machine
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper
import com.dalbedex.android_tv.client.services.SyncService
import com.dalbedex.android_tv.client.services.singletones.connectionManager.CancellableSignalRInvocation
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionSession
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.viewModels.machineViewModel.MachineSynchPackage
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.observers.UpdatePlaylistDataDynamicEvent
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ScreenFramesContainer
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import microsoft.aspnet.signalr.client.ConnectionState
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class SignalRService {
    private val logTag = "SignalRService"

    companion object {
        private const val REGISTER_TO_ANDROID_GROUP = "RegisterToAndroidGroup"
        private const val SCHEDULE_PLAY_LIST_KEY = "SchedulePlayList"
    }

    private val connectionManager = ConnectionManager(logTag)

    /**
     * RecoveryMode is set to REGISTERED only after an acknowledged registration that runs side
     * effects.
     */
    private val recoveryMode = MutableStateFlow(RecoveryMode.NONE)

    enum class RecoveryMode {
        NONE,
        PAIRING,
        REGISTERED
    }

    /**
     * This brings the stored schedule in line with an edited playlist, but only when that schedule
     * is the one now playing. A blank or unparsable stored schedule leaves everything unchanged.
     */
    private fun refreshCurrentScheduledPlaybackAfterPlaylistUpdate(updatedPlaylist: Playlist) {
        val schedulePlayList = SharedPreferencesManager.getValue(SCHEDULE_PLAY_LIST_KEY)
        if (schedulePlayList.isBlank()) {
            Timber.tag(logTag).w("refreshCurrentScheduledPlaybackAfterPlaylistUpdate(): skipped, SchedulePlayList is empty")
            return
        }

        val schedulePlayListObject = runCatching {
            Gson().fromJson(schedulePlayList, Schedule::class.java)
        }.getOrNull()

        if (schedulePlayListObject == null) {
            Timber.tag(logTag).w("refreshCurrentScheduledPlaybackAfterPlaylistUpdate(): skipped, failed to parse SchedulePlayList")
            return
        }

        val scheduledPlaylistId = schedulePlayListObject.playlistId
        val scheduledNestedPlaylistId = schedulePlayListObject.playlist.id
        // The schedule holds the playlist id in two places. A match on either one counts as the
        // current playlist.
        val matchesByShortId = scheduledPlaylistId == updatedPlaylist.id
        val matchesByNestedId = scheduledNestedPlaylistId == updatedPlaylist.id
        val isCurrentScheduledPlaylist = matchesByShortId || matchesByNestedId
        Timber.tag(logTag).i(
            "refreshCurrentScheduledPlaybackAfterPlaylistUpdate(): " +
                    "scheduleId=${schedulePlayListObject.id}, " +
                    "schedulePlaylistId=$scheduledPlaylistId, " +
                    "scheduleNestedPlaylistId=$scheduledNestedPlaylistId, " +
                    "updatedPlaylistId=${updatedPlaylist.id}, " +
                    "isCurrentScheduledPlaylist=$isCurrentScheduledPlaylist, " +
                    "scheduleItemsBefore=${schedulePlayListObject.playlist.playlistItemsLog()}, " +
                    "updatedItems=${updatedPlaylist.playlistItemsLog()}"
        )

        if (!isCurrentScheduledPlaylist) {
            Timber.tag(logTag).i("refreshCurrentScheduledPlaybackAfterPlaylistUpdate(): skipped, updated playlist is not current scheduled playlist")
            return
        }

        // Both ids are overwritten so later comparisons match on either field.
        schedulePlayListObject.playlistId = updatedPlaylist.id
        schedulePlayListObject.playlist = updatedPlaylist
        SharedPreferencesManager.saveValue(SCHEDULE_PLAY_LIST_KEY, Gson().toJson(schedulePlayListObject))
        SharedPreferencesManager.savePlayingPlaylist(updatedPlaylist)
        SharedPreferencesManager.savePlayingPlaylistTitle(updatedPlaylist.playlistTitle)
        Timber.tag(logTag).i(
            "refreshCurrentScheduledPlaybackAfterPlaylistUpdate(): " +
                    "SchedulePlayList refreshed, " +
                    "scheduleId=${schedulePlayListObject.id}, " +
                    "playlistId=${updatedPlaylist.id}, " +
                    "items=${updatedPlaylist.playlistItemsLog()}"
        )

        // The event is posted only after the schedule and the playing playlist are saved.
        // Listeners then read the updated data.
        EventBus.getDefault().post(UpdatePlaylistDataDynamicEvent())
        Timber.tag(logTag).i("refreshCurrentScheduledPlaybackAfterPlaylistUpdate(): UpdatePlaylistDataDynamicEvent posted")
    }

    /**
     * This gives a log-friendly list of the items sorted by position, such as "[0:Intro,
     * 1:Promo]". A null playlist or item list gives "null".
     */
    private fun Playlist?.playlistItemsLog(): String {
        return this?.playlistItems
            ?.sortedBy { it.position }
            ?.joinToString(prefix = "[", postfix = "]") { item ->
                "${item.position}:${item.playlistItemTitle}"
            }
            ?: "null"
    }

    /**
     * The new monitor title is saved first. Then only the entry whose screenId matches has its
     * title changed inside the stored screen frames. Other screens are copied as they are.
     */
    private fun updateScreenFramesOnRename(cscp: ChangeScreenCommandPackage) {
        // requireNotNull throws when the command has no title, before any preference is written.
        updatePreference("monitor_title", requireNotNull(cscp.screen.title))
        val screenFramesJson = SharedPreferencesManager.getValue("screenFrames")
        val jsonActions = SyncService as JSONActions<MachineSynchPackage>
        val screenFramesContainer = Gson().fromJson<ScreenFramesContainer>(
            screenFramesJson,
            object : TypeToken<ScreenFramesContainer>() {}.type
        )

        val updatedScreenFramesContainer =
            screenFramesContainer.copy(screens = screenFramesContainer.screens?.map { screen ->
                if (screen.screenId == cscp.screenId) {
                    val updatedScreen = screen.copy(title = cscp.screen.title)
                    updatedScreen
                } else {
                    screen
                }
            })

        // Save the updated data back to SharedPreferences
        val updatedJson = Gson().toJson(updatedScreenFramesContainer)

        updatePreference("screenFrames", updatedJson)
    }

    /**
     * This deletes the cached folder named after the old playlist under tv-client. An empty title
     * skips the lookup. Deletion happens only when findFolder returns a folder.
     */
    fun removeFolderWithFiles(oldPlaylistTitle: String) {
        Timber.tag("SignalRService").i("removeFolderWithFiles() oldPlaylistTitle=${oldPlaylistTitle}")
        if (oldPlaylistTitle.isNotEmpty()) {
            val clientRelativeFolder = File(
                MawiOriginApp.appContext.getExternalFilesDir(null)?.absolutePath,
                "GreenwareTechnologies"
            )
            val clientDirectory = clientRelativeFolder.resolve("tv-client").path
            val existingFolder =
                DirectoryHelper.findFolder(clientDirectory, oldPlaylistTitle)
            existingFolder?.let { DirectoryHelper.deleteFolder(it) }
        }

    }

    /**
     * A null package is logged and ignored. Otherwise the assigned playlist id and playlist are
     * both saved from the command's screen.
     */
    private fun updatePlaylistData(cscp: ChangeScreenCommandPackage?) {
        if (cscp == null) {
            TestLog.w("SignalRService.updatePlaylistData skipped: cscp=null")
            return
        }
        SharedPreferencesManager.saveAssignedPlaylistId(cscp.screen.assignedPlaylistId)
        SharedPreferencesManager.saveAssignedPlaylist(cscp.screen.assignedPlaylist)
    }

    private fun savePairingCompletedFlag() {
        Timber.tag(logTag).i(
            "savePairingCompletedFlag(): writing isRegisteredAndroidGroup=true, currentProxyId=%s, recoveryMode=%s",
            currentProxyId(),
            recoveryMode.value
        )
        // The flag is stored as the string "true", because saveValue takes a string value.
        SharedPreferencesManager.saveValue("isRegisteredAndroidGroup", true.toString())
        Timber.tag(logTag).i("savePairingCompletedFlag(): saved isRegisteredAndroidGroup=true")
    }

    private fun registerMachineAllTime(
        machine: Machine,
        runSideEffects: Boolean = true,
        expectedSession: ConnectionSession? = connectionManager.session,
        isExpectedRun: () -> Boolean = { true },
    ): CancellableSignalRInvocation? {
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.registerMachineAllTime.enter machinePhysical=${machine.physicalAddress} title=${machine.title} monitors=${machine.monitors?.size} runSideEffects=$runSideEffects state=${connectionManager.state.value} proxyId=${currentProxyId()}"
            )
        }
        // Registration runs only on the session the caller expected, and only while that session
        // is still current, connected and isExpectedRun() holds. A call from an outdated session
        // returns null and sends nothing. It also saves no machine data.
        if (expectedSession == null || !connectionManager.isCurrent(expectedSession) ||
            connectionManager.state.value != ConnectionState.Connected || !isExpectedRun()
        ) {
            TestLog.w(
                "SignalRService.registerMachineAllTime.skip.staleSession expectedGeneration=${expectedSession?.generation} expectedProxy=${expectedSession?.proxyId} currentGeneration=${connectionManager.session?.generation} currentProxy=${currentProxyId()} state=${connectionManager.state.value}"
            )
            return null
        }
        // The machine is saved before the invoke. A registration that fails or turns stale still
        // leaves the newer machine data stored.
        if (runSideEffects) {
            MachineManager.saveMachineData(machine)
        }
        Timber.tag(logTag).d("registerMachineAllTime() updatedMachine = $machine")
        // The proxy id is taken from the expected session, not the current one. That way the
        // invoke and the later stale check both refer to the connection the call really went out
        // on.
        val invokeProxyId = expectedSession.proxyId
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.registerMachineAllTime.beforeInvoke method=$REGISTER_TO_ANDROID_GROUP generation=${expectedSession.generation} invokeProxyId=$invokeProxyId recoveryMode=${recoveryMode.value} state=${connectionManager.state.value}"
            )
        }
        Timber.tag(logTag).i(
            "registerMachineAllTime(): invoking REGISTER_TO_ANDROID_GROUP. proxyId=%s, recoveryMode=%s, runSideEffects=%s",
            invokeProxyId,
            recoveryMode.value,
            runSideEffects
        )
        val registerFuture = expectedSession.proxy.invoke(REGISTER_TO_ANDROID_GROUP, machine)
        val registerResult = CancellableSignalRInvocation.attach(
            registerFuture,
            doneCallback = {
                val currentProxy = currentProxyId()
                val staleAck = !connectionManager.isCurrent(expectedSession) ||
                        connectionManager.state.value != ConnectionState.Connected || !isExpectedRun()
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.registerMachineAllTime.done generation=${expectedSession.generation} invokeProxyId=$invokeProxyId currentProxyId=$currentProxy stale=$staleAck state=${connectionManager.state.value} recoveryBefore=${recoveryMode.value}"
                    )
                }
                Timber.tag(logTag).i(
                    "registerMachineAllTime.done: server acknowledged REGISTER_TO_ANDROID_GROUP. invokeProxyId=%s, currentProxyId=%s, stale=%s, recoveryMode(before)=%s",
                    invokeProxyId,
                    currentProxy,
                    staleAck,
                    recoveryMode.value
                )

                if (staleAck) {
                    TestLog.w(
                        "SignalRService.registerMachineAllTime.done.staleAckIgnored invokeProxyId=$invokeProxyId currentProxyId=$currentProxy state=${connectionManager.state.value}"
                    )
                    Timber.tag(logTag).w(
                        "registerMachineAllTime.done: ignoring stale ACK. invokeProxyId=%s, currentProxyId=%s, state=%s",
                        invokeProxyId,
                        currentProxy,
                        connectionManager.state.value
                    )
                    return@attach false
                }

                if (runSideEffects) {
                    setRecoveryMode(
                        RecoveryMode.REGISTERED,
                        "registerMachineAllTime.done acknowledged by server"
                    )

                    // This is read for diagnostics only. It does not affect which side effects
                    // run.
                    val isSchedulePlaying = SharedPreferencesManager.isSchedulePlaying
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.registerMachineAllTime.done.sideEffects isSchedulePlaying=$isSchedulePlaying monitors=${machine.monitors?.size}"
                        )
                    }
                    SharedPreferencesManager.assignedPlaylist?.let {
                        prepareAssignedPlaylist(it)
                    }
                    val schedules = UnitOfWork().schedulesRepository.getAll()
                    prepareSchedulePlaylists(schedules)
                    // The pairing flag is written last. It becomes true only after the assigned
                    // and scheduled playlists have been prepared for this registration.
                    savePairingCompletedFlag()
                }

                Timber.tag(logTag).i(
                    "registerMachineAllTime.done: completed. proxyId=%s, recoveryMode(after)=%s, runSideEffects=%s",
                    currentProxyId(),
                    recoveryMode.value,
                    runSideEffects
                )
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.registerMachineAllTime.done.completed proxyId=${currentProxyId()} recoveryAfter=${recoveryMode.value} runSideEffects=$runSideEffects"
                    )
                }
                true
            },
            errorCallback = { ex ->
                TestLog.e(
                    ex,
                    "SignalRService.registerMachineAllTime.onError invokeProxyId=$invokeProxyId currentProxyId=${currentProxyId()} recoveryMode=${recoveryMode.value} state=${connectionManager.state.value} errorType=${ex::class.java.name} message=${ex.message}"
                )
                Timber.tag(logTag).e(
                    ex,
                    "registerMachineAllTime.onError: REGISTER_TO_ANDROID_GROUP failed. invokeProxyId=%s, currentProxyId=%s, recoveryMode=%s",
                    invokeProxyId,
                    currentProxyId(),
                    recoveryMode.value
                )
            }
        )
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.registerMachineAllTime.afterInvoke futureId=${System.identityHashCode(registerFuture)} invokeProxyId=$invokeProxyId state=${connectionManager.state.value}"
            )
        }
        return registerResult
    }

}
