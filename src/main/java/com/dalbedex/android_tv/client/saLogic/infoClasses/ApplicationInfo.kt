/*
 * Holds one application entry with its launch command, window and playlist settings. Every
 * property is a var with a default, so an empty instance can be built and filled in later. As a
 * data class, its equality and copy cover every constructor property, proc included, even though
 * proc is left out of the JSON.
 */
package com.dalbedex.android_tv.client.saLogic.infoClasses

import java.time.Duration

data class ApplicationInfo(
    var id: Int? = null,
    var fullPath: String = "Browse",
    var parameters: String? = null,
    var screenID: String? = null,
    var pid: Int? = null,
    var pName: String? = null,
    var title: String? = null,
    var schedulerTitle: String? = null,
    var hideIconInTaskbar: Boolean = false,
    var timeDuration: Duration = Duration.ZERO,
    var windowStateMaximized: Boolean = true,
    // Runtime state, kept out of the JSON that BaseRepository writes.
    @Transient var proc: Process? = null,
    var avoidSendingToScreen: Boolean = false,
    var hwnd: Int? = null,
    var positionInPlaylist: Int = 0,
    var skipIfNoInternet: Boolean = false,
    var incognitoMode: Boolean = false,
    var isMuted: Boolean = false,
    var isAppWatchdogEnabled: Boolean = true
)
