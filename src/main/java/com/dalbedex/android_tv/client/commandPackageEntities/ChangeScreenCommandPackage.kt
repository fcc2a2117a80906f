package com.dalbedex.android_tv.client.commandPackageEntities

import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.saLogic.infoClasses.ScreenInfo

class ChangeScreenCommandPackage: AbstractCommandPackage() {
    override lateinit var NotifyIconText: String
    override lateinit var NotifyIconTitle: String
    lateinit var Screen: Monitor
    override suspend fun Action(): Boolean {
        var status = true
        val scr = ScreenInfo()


        if(Screen!=null){
        scr.name = Screen.title
        scr.startOptions = Screen.startOptions
        scr.assignedPlaylist = Screen.assignedPlaylist
        UnitOfWork().screensRepository.updateScreenProfile(scr)
        }
        else{
            status = false
        }
        return status
    }
}
