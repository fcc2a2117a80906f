/*
 * Declares storage operations for screen records. It maps between a screen ID and its unique ID
 * and reads or updates per-screen settings such as automatic mode, time period, background image,
 * profile and name.
 */
package com.dalbedex.android_tv.client.saLogic.dataManagment.base

import com.dalbedex.android_tv.client.saLogic.infoClasses.ScreenInfo

interface IScreensRepository {

    fun isAutomaticMode(screenID: String): Boolean

    fun updateAutomaticMode(screenID: String, isAutomaticMode: Boolean)

    fun insertScreenToDb(info: ScreenInfo): String

    fun getIDByScreenUniqueID(uniqueID: String): String

    fun getScreenUniqueIDByID(screenID: String): String

    fun getAllScreensFromDB(): List<ScreenInfo>

    fun insertAllScreensAtOnce(screens: List<ScreenInfo>)

    fun updateScreenSchedulerTimePeriod(info: ScreenInfo)

    fun updateScreenBackgoundImagePath(info: ScreenInfo)

    /**
     * The period comes back as a Double, and the implementation decides its unit.
     */
    fun getTimePeriod(screenID: String): Double

    fun clearScreensData()

    fun updateScreenProfile(info: ScreenInfo)

    fun updateScreenName(info: ScreenInfo)
}
