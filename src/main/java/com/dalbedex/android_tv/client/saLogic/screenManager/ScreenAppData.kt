/*
 * Groups an optional ScreenInfo with its ApplicationInfo list, which starts empty; the second
 * constructor sets only the screen info.
 */
package com.dalbedex.android_tv.client.saLogic.screenManager

import com.dalbedex.android_tv.client.saLogic.infoClasses.ApplicationInfo
import com.dalbedex.android_tv.client.saLogic.infoClasses.ScreenInfo

class ScreenAppData {
    var screenInfo: ScreenInfo? = null
    var applicationsData: List<ApplicationInfo> = ArrayList()

    constructor()

    constructor(screenInfo: ScreenInfo) {
        this.screenInfo = screenInfo;
    }
}
