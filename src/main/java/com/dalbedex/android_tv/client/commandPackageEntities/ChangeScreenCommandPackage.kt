/*
 * A command package that Gson fills from the NotifyIconText, NotifyIconTitle and Screen keys. Its
 * Action copies the received monitor's title, start options and assigned playlist into a
 * ScreenInfo and saves it through the screens repository.
 */
package com.dalbedex.android_tv.client.commandPackageEntities

import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.saLogic.infoClasses.ScreenInfo

class ChangeScreenCommandPackage: AbstractCommandPackage() {
    @SerializedName("NotifyIconText") override lateinit var notifyIconText: String
    @SerializedName("NotifyIconTitle") override lateinit var notifyIconTitle: String
    @SerializedName("Screen") lateinit var screen: Monitor
    override suspend fun Action(): Boolean {
        var status = true
        val scr = ScreenInfo()


        if(screen!=null){
        scr.name = screen.title
        scr.startOptions = screen.startOptions
        scr.assignedPlaylist = screen.assignedPlaylist
        // Each call creates a new UnitOfWork to reach the repository.
        UnitOfWork().screensRepository.updateScreenProfile(scr)
        }
        else{
            status = false
        }
        return status
    }
}
