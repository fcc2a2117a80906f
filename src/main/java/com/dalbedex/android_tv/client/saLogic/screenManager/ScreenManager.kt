/*
 * Keeps the device's list of display screens and starts their playlist content at startup. Init
 * runs a fixed sequence: sync with the server, read the attached screens from client properties
 * and report them to the server, merge each with its local database backup and its server monitor
 * record, persist the merged list, build per-screen application data, then start playlists.
 * Screens are matched across these sources by their unique ID together with the duplicated device
 * ID. Server values win over database values, which win over defaults. All state lives in private
 * mutable fields of this singleton, and later steps dereference _screenInfoList with !!, so
 * fillScreensInfoList must have run first.
 */
package com.dalbedex.android_tv.client.saLogic.screenManager

import android.graphics.Rect
import android.util.Log

import com.dalbedex.android_tv.client.enumerations.PlaylistItemType
import com.dalbedex.android_tv.client.enumerations.StartOptions
import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.models.Splash
import com.dalbedex.android_tv.client.models.monitorsModel.AddActualMonitorsInput
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.saLogic.httpManagment.HttpManager
import com.dalbedex.android_tv.client.saLogic.infoClasses.ApplicationInfo
import com.dalbedex.android_tv.client.saLogic.infoClasses.ScreenInfo
import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper
import com.dalbedex.android_tv.client.services.SynchService
import com.dalbedex.android_tv.common.GlobalProperties
import com.dalbedex.android_tv.common.user.UserProperties

import java.time.Duration
import java.util.UUID

import kotlinx.coroutines.runBlocking

object ScreenManager {
    /**
     * Each step depends on the one before it: fillScreensInfoList reads _myRegisteredScreens, and
     * fillApplications and fireStartOptions read the list that fillScreensInfoList builds.
     */
    fun Init(isForcedRestart: Boolean = false) {
        // upTimeMinutes returns 1, so the condition below holds and Init waits five seconds before
        // syncing.
        val timeSpan = upTimeMinutes()

        if (timeSpan <= 2)
            Thread.sleep(5000)

        SynchService.synchWithServer()

        // Progress text is written to splash.tag only while IsSplashFinished is false; each later
        // step overwrites the tag that the installed callback reads.
        if (!IsSplashFinished && splash != null) {
            splash?.tag = "Loading From Database "
            // Let the splash install its own callback that reads the current tag
            splash?.invoke {
                splash!!.invokeFunction = { splash!!.tag.toString() }
            }
        }

        fillMyRegisteredScreens()
        // This walks the list left by a previous Init, because fillScreensInfoList has not
        // replaced it yet; on first start the list is null and nothing is stopped.
        screenInfoList?.forEach { screen ->
            if (screen.isSchedulerRunning)
                screen.contentManager?.stopContent()
        }

        if (!IsSplashFinished)
            splash?.tag = "Loading Info "

        fillScreensInfoList()

        if (!IsSplashFinished)
            splash?.tag = "Loading Processes"

        fillApplications()

        if (!IsSplashFinished)
            splash?.tag = "Loading Events "

        fireStartOptions(isForcedRestart)
    }

    /**
     * Its tag carries the progress text shown during Init.
     */
    var splash: Splash? = null
    var IsSplashFinished: Boolean = false

    /**
     * Screens found on the device, set by fillMyRegisteredScreens and read by fillScreensInfoList.
     */
    private var _myRegisteredScreens: List<ScreenInfo>? = null

    /**
     * Read-only view of the same list instance that the rest of this object mutates.
     */
    val screenInfoList: List<ScreenInfo>?
        get() = _screenInfoList

    /**
     * Re-merges the current screens with the database backup and the server data in place, using
     * the same precedence as setUpScreenInfoList, then persists the whole list; returns without
     * work if fillScreensInfoList has never run.
     */
    fun refreshScreensInfoListWithSynchData()
    {
        Thread.sleep(2000)

        if (screenInfoList == null) return

        // Splash state is captured before any entry changes, then carried over by screenID to the
        // screens found in the backup.
        val splashOpenScreens = _screenInfoList?.filter { x -> x.splashIsOpen } ?: listOf()

        val allScreensFromBackup = unitOfWork.screensRepository.getAllScreensFromDB()

        val synchronizedScreens = SynchService.instance.getSynchronizedScreens()
        val newScreenInfoList = ArrayList<ScreenInfo>()

        for (actualScreen in screenInfoList!!)
        {
            val screenInfoFromBackup = allScreensFromBackup.find {
                x -> x.screenUniqueID == actualScreen.screenUniqueID &&
                    x.duplicatedScreenDeviceId == actualScreen.duplicatedScreenDeviceId
            }

            val synchronizedMonitor = synchronizedScreens?.find {
                x -> x.screenUniqueId == actualScreen.screenUniqueID &&
                    x.duplicatedDeviceId == actualScreen.duplicatedScreenDeviceId
            }

            setScreenName(screenInfoFromBackup, synchronizedMonitor, actualScreen)

            // Precedence is server value, then backup, then Default; for example a screen with no
            // server record and a backup set to Playlist keeps Playlist.
            actualScreen.startOptions = synchronizedMonitor?.startOptions ?: screenInfoFromBackup?.startOptions ?: StartOptions.Default
            actualScreen.assignedPlaylist = synchronizedMonitor?.assignedPlaylist ?: screenInfoFromBackup?.assignedPlaylist

            // A backup match keeps the stored screenID and layout settings; otherwise the screen
            // counts as new and gets the server's monitorHandler or a fresh random UUID.
            if (screenInfoFromBackup != null) {
                actualScreen.screenID = screenInfoFromBackup.screenID
                actualScreen.backgroundImage = screenInfoFromBackup.backgroundImage
                actualScreen.containerLocation = screenInfoFromBackup.containerLocation
                actualScreen.percentSizeContainerLayout = screenInfoFromBackup.percentSizeContainerLayout
                actualScreen.displayBackgroundImage = screenInfoFromBackup.displayBackgroundImage
                actualScreen.timePeriod = screenInfoFromBackup.timePeriod
                actualScreen.automaticMode = screenInfoFromBackup.automaticMode

                val splashOpenScreen = splashOpenScreens.find { x -> x.screenID == actualScreen.screenID }

                actualScreen.splashIsOpen = splashOpenScreen != null
                actualScreen.splashThread = splashOpenScreen?.splashThread
            }
            else {
                actualScreen.screenID = synchronizedMonitor?.monitorHandler ?: UUID.randomUUID().toString()

                newScreenInfoList.add(actualScreen)
            }
        }

        // The new entries are themselves members of _screenInfoList, so this removes them, along
        // with any other entry sharing their screenID, and the next line appends them back at the
        // end.
        deleteObsoleteScreens(newScreenInfoList)

        _screenInfoList?.addAll(newScreenInfoList)

        val screensRepository = unitOfWork.screensRepository
        screensRepository.insertAllScreensAtOnce(_screenInfoList!!)
    }

    private fun deleteObsoleteScreens(newScreenInfoList : List<ScreenInfo>) {
        for (screenInfo in newScreenInfoList) {
            _screenInfoList?.removeAll { actualScreen -> actualScreen.screenID == screenInfo.screenID }
        }
    }

    /**
     * Only screens set to start a playlist and having one assigned are handled; all their playlist
     * items are passed to synchFiles before the file checks below.
     */
    private fun fireStartOptions(isRestart: Boolean = false) {
        val actualScreens = _screenInfoList?.filter { x ->
            x.startOptions == StartOptions.Playlist && x.assignedPlaylist != null
        } ?: listOf()

        val itemsToCheck = actualScreens.flatMap { x -> x.assignedPlaylist?.playlistItems ?: listOf() }

        SynchService.synchFiles(itemsToCheck)

        val filesPath = DirectoryHelper.getPlaylistDataFilesPath()
        DirectoryHelper.ensurePath(filesPath)

        // An item is dropped only when it is a File or Mixed item, has a file set, and no file
        // with that fileName exists under filesPath; items of other types stay.
        actualScreens.forEach { screen ->
            // Drop file items whose file has not been downloaded
            screen.assignedPlaylist?.playlistItems?.removeAll { x ->
                (x.playlistItemType == PlaylistItemType.File.ordinal || x.playlistItemType == PlaylistItemType.Mixed.ordinal)
                    && (x.file != null || x.files != null)
                    && x.file != null && !java.io.File(filesPath, x.file?.fileName).exists()
            }

            // On a forced restart the playlists are emptied and no content starts; otherwise each
            // screen's contentManager, set up by initContentManager in setUpScreenInfoList, starts
            // its playlist.
            if (isRestart)
                screen.assignedPlaylist?.playlistItems?.clear()
            else screen.contentManager?.startContent(screen.assignedPlaylist!!, true)
        }
    }

    /**
     * Linear search for the position of the first entry with this screenID; it throws when none
     * matches, so callers must pass an ID already in the list.
     */
    private fun getScreenInfoIndexByScreenID(screenID: String): Int {
        var i = 0
        for (screenInfo in _screenInfoList!!) {
            if (screenInfo.screenID == screenID)
                return i
            i++
        }

        throw Exception(String.format("screenID %s does not exist", screenID))
    }

    private fun getScreenInfoByScreenID(screenID: String): ScreenInfo {
        val screenInfoIdx = getScreenInfoIndexByScreenID(screenID)
        return _screenInfoList!![screenInfoIdx]
    }

    private fun fillMyRegisteredScreens() {
        _myRegisteredScreens = getActualScreens()
    }

    /**
     * Source of the screens and applications repositories used to read backups and persist the
     * list.
     */
    private val unitOfWork = UnitOfWork()

    /**
     * Rebuilds screenAppDataList from scratch. Because it starts empty, getApplicationsData finds
     * only entries added earlier in this loop, so each distinct screenID gets one entry and
     * screens with a null screenID get none.
     */
    fun fillApplications() {
        screenAppDataList = ArrayList()

        for (screenInfo in _screenInfoList!!) {
            if (screenInfo.screenID != null && getApplicationsData(screenInfo.screenID!!, true) == null)
                addScreenApplications(screenInfo.screenID!!)
        }
    }

    /**
     * Wraps the screen found by ID and has the applications repository load that screen's
     * applications into its applicationsData before registering it.
     */
    private fun addScreenApplications(screenID: String) {
        val screenAppData = ScreenAppData(getScreenInfoByScreenID(screenID))
        screenAppData.applicationsData + ApplicationInfo()

        val applicationsRepository = unitOfWork.applicationsRepository
        applicationsRepository.getApplicationsByScreenID(screenAppData.applicationsData, screenAppData.screenInfo?.screenID!!)
        screenAppDataList?.add(screenAppData)
    }

    /**
     * Returns the applications of the first entry whose screen has this ID. Null means no entry
     * exists, which fillApplications uses as its check, as distinct from an entry with no
     * applications.
     */
    fun getApplicationsData(screenID: String, ignore_groups: Boolean = true): List<ApplicationInfo>? {
        if (screenAppDataList != null) {
            for (screenAppData in screenAppDataList!!) {
                if (screenAppData.screenInfo?.screenID == screenID)
                    return screenAppData.applicationsData
            }
        }
        return null
    }

    /**
     * The splash-open screens must be captured before _screenInfoList is replaced with an empty
     * list, or their splash state would be lost.
     */
    fun fillScreensInfoList() {
        val splashOpenScreens = _screenInfoList?.filter { x -> x.splashIsOpen } ?: listOf()

        val dbScreensBackp = unitOfWork.screensRepository.getAllScreensFromDB()

        _screenInfoList = ArrayList()
        val synchData = SynchService.instance.getSynchronizedScreens()
        setUpScreenInfoList(_myRegisteredScreens, dbScreensBackp, synchData, splashOpenScreens)

        val screensRepository = unitOfWork.screensRepository
        // Persisted before sorting, so the repository gets the screens in registration order,
        // which getActualScreens sorted by name; the in-memory list is then reordered by
        // indexByUID.
        screensRepository.insertAllScreensAtOnce(_screenInfoList!!)


        _screenInfoList = _screenInfoList?.sortedBy { x -> x.indexByUID }?.toMutableList()
    }

    /**
     * Null until fillScreensInfoList first runs; the methods that dereference it with !! depend on
     * that call having happened.
     */
    private var _screenInfoList: MutableList<ScreenInfo>? = null

    /**
     * One entry per screen holding its applications, rebuilt by fillApplications.
     */
    private var screenAppDataList: MutableList<ScreenAppData>? = null

    /**
     * Builds a ScreenInfo for each client screen in screenName order, numbering windowsScreenIndex
     * 0, 1, 2 in that order, and reports the screens to the server before returning.
     */
    private fun getActualScreens(): List<ScreenInfo> {
        val clientScreens = GlobalProperties.getClientScreens()
        var windowsScreenIndex = 0
        val actualScreens = clientScreens?.sortedBy { it -> it.screenName }
            ?.map { monitor ->
                    ScreenInfo(monitor.screenUniqueId!!, 320, true, Rect(), Rect(), windowsScreenIndex).also {
                        windowsScreenIndex++ } }?.toMutableList()

        val duplicatedDisplayNames = listOf<String>()

        val shouldBeAddedScreens = actualScreens?.map { i->AddActualMonitorsInput(i.screenUniqueID!!, i.screenBounds?.top.toString(), i.screenBounds?.right.toString()) }
        if(shouldBeAddedScreens == null)
            Log.e("Screen Manager in getActualScreens", "shouldBeAddedScreens is null")
        // runBlocking holds the calling thread until the server request completes.
        runBlocking {
            HttpManager.addActualMonitorsRequest(shouldBeAddedScreens)
        }

        setDuplicatedScreenDeviceId(duplicatedDisplayNames, actualScreens!!)

        return actualScreens
    }

    /**
     * Makes screenUniqueID distinct among screens listed as duplicated by appending #index while
     * the ID is taken; two screens with ID A at positions 0 and 1 become A and A#1.
     */
    private fun setDuplicatedScreenDeviceId(duplicatedDisplayNames: List<String>, actualScreens: List<ScreenInfo>)
    {
        val duplicatedScreens = actualScreens.filter { x -> duplicatedDisplayNames.contains(x.screenUniqueID) }

        val uniqueIds = mutableSetOf<String>()

        duplicatedScreens.forEachIndexed { i, x ->
            var uniqueId = x.screenUniqueID

            while (uniqueIds.contains(uniqueId))
                uniqueId = "${uniqueId}#${i}"

            if (uniqueId != null)
                uniqueIds.add(uniqueId)
            x.screenUniqueID = uniqueId
        }
    }

    /**
     * For each device screen, looks up its database backup and server monitor by unique ID plus
     * duplicated device ID, merges both into the screen, and appends it to _screenInfoList.
     */
    private fun setUpScreenInfoList(screenInfos: Iterable<ScreenInfo>?,
                                    dbScreensBackup: List<ScreenInfo>,
                                    synchData: List<Monitor>?,
                                    splashOpenScreens: Iterable<ScreenInfo>) {
        if (screenInfos != null) {
            for (screenToBeAdded in screenInfos) {
                val dbDataInfo = dbScreensBackup.find {
                    x -> x.screenUniqueID == screenToBeAdded.screenUniqueID
                        && x.duplicatedScreenDeviceId == screenToBeAdded.duplicatedScreenDeviceId
                }

                val synchScreen = synchData?.find {
                    x -> x.screenUniqueId == screenToBeAdded.screenUniqueID
                        && x.duplicatedDeviceId == screenToBeAdded.duplicatedScreenDeviceId
                }

                setScreenName(dbDataInfo, synchScreen, screenToBeAdded)

                screenToBeAdded.startOptions = synchScreen?.startOptions
                ?: dbDataInfo?.startOptions ?: StartOptions.Default

                screenToBeAdded.assignedPlaylist = synchScreen?.assignedPlaylist ?: dbDataInfo?.assignedPlaylist

                // With a backup match the screen keeps its stored screenID and settings, and it
                // inherits any open splash from the previous list.
                if (dbDataInfo != null) {
                    screenToBeAdded.screenID = dbDataInfo.screenID
                    screenToBeAdded.backgroundImage = dbDataInfo.backgroundImage
                    screenToBeAdded.containerLocation = dbDataInfo.containerLocation
                    screenToBeAdded.percentSizeContainerLayout = dbDataInfo.percentSizeContainerLayout
                    screenToBeAdded.displayBackgroundImage = dbDataInfo.displayBackgroundImage
                    screenToBeAdded.timePeriod = dbDataInfo.timePeriod
                    screenToBeAdded.automaticMode = dbDataInfo.automaticMode

                    val splashOpenScreen = splashOpenScreens.find { x -> x.screenID == screenToBeAdded.screenID }
                    screenToBeAdded.splashIsOpen = splashOpenScreen != null
                    screenToBeAdded.splashThread = splashOpenScreen?.splashThread
                } else {
                    // A screen with no backup takes the server's monitorHandler as its ID, or a
                    // random UUID when the server has no record of it either.
                    screenToBeAdded.screenID = if (synchScreen != null) synchScreen.monitorHandler else UUID.randomUUID().toString()

                    Log.i("New screen registered. ScreenId = " +
                            screenToBeAdded.screenID + ". ScreenUniqueID = " + screenToBeAdded.screenUniqueID +
                            ". WindowsScreenIndex = " + screenToBeAdded.windowsScreenIndex + ". ScreenName = " + screenToBeAdded.name + ".",
                        "")
                }

                // Must run before fireStartOptions starts content, since startContent goes through
                // contentManager.
                screenToBeAdded.initContentManager()

                _screenInfoList?.add(screenToBeAdded)
            }
        }
    }

    /**
     * Name precedence is server monitorTitle, then backup name, then Main for the primary screen
     * or Untitled- plus indexByUID, for example Untitled-3 for indexByUID 3.
     */
    private fun setScreenName(
        screenFromClientBackup: ScreenInfo?,
        screenSynchronizedWithServer: Monitor?,
        screenToBeAdded: ScreenInfo
    ) {
        if (screenSynchronizedWithServer != null)
            screenToBeAdded.name = screenSynchronizedWithServer.monitorTitle
        else if (screenFromClientBackup != null)
            screenToBeAdded.name = screenFromClientBackup.name
        else screenToBeAdded.name = if (screenToBeAdded.isPrimaryScreen)
            "Main" else "Untitled-" + screenToBeAdded.indexByUID
    }

    /**
     * Returns the minutes in a fixed 60-second Duration, which is 1.
     */
    fun upTimeMinutes(): Int {
        val parsedSpan = Duration.ofSeconds(60)
        return parsedSpan.toMinutes().toInt()
    }
}
