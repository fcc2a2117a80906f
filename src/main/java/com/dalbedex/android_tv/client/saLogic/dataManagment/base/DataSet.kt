/*
 * Holds the screen, application and schedule collections that BaseRepository saves together as one
 * JSON document. Each collection starts as an empty mutable list.
 */
package com.dalbedex.android_tv.client.saLogic.dataManagment.base

import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.saLogic.infoClasses.ApplicationInfo
import com.dalbedex.android_tv.client.saLogic.infoClasses.ScreenInfo

class DataSet {

    var screenInfoCollection: MutableList<ScreenInfo> = mutableListOf()

    var applicationInfoCollection: MutableList<ApplicationInfo> = mutableListOf()

    var schedulesCollection: MutableList<Schedule> = mutableListOf()
}
