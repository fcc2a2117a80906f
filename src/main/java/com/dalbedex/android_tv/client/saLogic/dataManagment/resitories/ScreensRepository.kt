/*
 * Keeps the list of screens inside the package data that BaseRepository stores. Each write works
 * on the whole data object: it loads it with readInstance, changes screenInfoCollection, then
 * saves it with writeInstance, so a change only lasts once writeInstance runs.
 * insertAllScreensAtOnce replaces the whole list with fresh copies. updateScreenProfile edits a
 * single matching entry.
 */
package com.dalbedex.android_tv.client.saLogic.dataManagment.resitories

import com.dalbedex.android_tv.client.saLogic.dataManagment.base.BaseRepository
import com.dalbedex.android_tv.client.saLogic.dataManagment.base.DataSet
import com.dalbedex.android_tv.client.saLogic.dataManagment.base.IScreensRepository
import com.dalbedex.android_tv.client.saLogic.infoClasses.ScreenInfo

class ScreensRepository : BaseRepository(), IScreensRepository {
    override fun getAllScreensFromDB(): List<ScreenInfo> {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun insertScreenToDb(screenInfo: ScreenInfo): String {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun insertAllScreensAtOnce(screenInfos: List<ScreenInfo>) {
        // Loading the stored data first lets its other fields survive the write at the end of this
        // method.
        val packageData = readInstance()
        // A new empty list replaces the old one, so any screen missing from screenInfos is
        // dropped. An empty screenInfos leaves an empty list.
        packageData.screenInfoCollection = ArrayList()

        for (screenInfo in screenInfos) {
            // Each entry is copied field by field into a new ScreenInfo instead of keeping the
            // caller's object. Any field not assigned below keeps ScreenInfo's default.
            val scrInfo = ScreenInfo()
            scrInfo.screenID = screenInfo.screenID
            scrInfo.name = screenInfo.name
            scrInfo.screenUniqueID = screenInfo.screenUniqueID
            scrInfo.startOptions = screenInfo.startOptions
            scrInfo.assignedPlaylist = screenInfo.assignedPlaylist
            scrInfo.backgroundImage = screenInfo.backgroundImage
            scrInfo.displayBackgroundImage = screenInfo.displayBackgroundImage
            // A timePeriod of 0 counts as unset and becomes 60000. For example, 0 is stored as
            // 60000, while 30000 is kept as 30000.
            scrInfo.timePeriod = if(screenInfo.timePeriod == 0) 60000 else screenInfo.timePeriod
            scrInfo.automaticMode = screenInfo.automaticMode
            scrInfo.duplicatedScreenDeviceId = screenInfo.duplicatedScreenDeviceId
            packageData.screenInfoCollection.add(scrInfo)
        }

        // Nothing is saved before this call, which writes back the whole package data.
        writeInstance(packageData)
    }

    override fun getIDByScreenUniqueID(screenUniqueID: String): String {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun getScreenUniqueIDByID(id: String): String {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun getTimePeriod(screenID: String): Double {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun isAutomaticMode(screenID: String): Boolean {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun updateScreenBackgoundImagePath(info: ScreenInfo) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun updateScreenProfile(info: ScreenInfo) {
        var data = readInstance()
        // Matches on screenID alone, so if two entries share an ID only the first is changed. With
        // no match nothing is written.
        val screen = data.screenInfoCollection.firstOrNull { x -> x.screenID == info.screenID }

        if (screen != null) {
            val item = data.screenInfoCollection.indexOf(screen)

            // Only name, startOptions and assignedPlaylist are taken from info. Its other fields,
            // such as timePeriod or automaticMode, are ignored.
            data.screenInfoCollection[item].name = info.name
            data.screenInfoCollection[item].startOptions = info.startOptions
            data.screenInfoCollection[item].assignedPlaylist = info.assignedPlaylist

            writeInstance(data)
        }
    }

    override fun updateScreenName(info: ScreenInfo) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun updateScreenSchedulerTimePeriod(screenInfo: ScreenInfo) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun updateAutomaticMode(screenID: String, isAutomaticMode: Boolean) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun clearScreensData() {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }
}
