/*
 * Open base class that owns a logger and a start method. Start chooses a branch by the
 * StartContentOption it is given and launches a separate thread for either branch.
 */
package com.dalbedex.android_tv.client.saLogic.contentManager

import com.dalbedex.android_tv.client.enumerations.ScreenContentMode
import com.dalbedex.android_tv.client.enumerations.StartContentOption
import com.dalbedex.android_tv.client.models.PlaylistItem

import org.slf4j.Logger
import org.slf4j.LoggerFactory

public open class ContentManagerBase {
    private  var logger: Logger = LoggerFactory.getLogger(ContentManagerBase::class.java)

    fun start(playlistItems: List<PlaylistItem>, sco : StartContentOption, scm : ScreenContentMode) {
        // Each listed branch starts its own new Thread and returns at once, so start never waits
        // on the thread's work.
        when (sco) {
            StartContentOption.Playlist -> {
                Thread {
                }.start()
            }
            StartContentOption.SingleApp -> {
                Thread {
                }.start()
            }
        }
    }

}
