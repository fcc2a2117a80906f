/*
 * Declares storage operations for application entries identified by an integer application ID,
 * with one update call for each field. Each update returns a String whose meaning is set by the
 * implementing class.
 */
package com.dalbedex.android_tv.client.saLogic.dataManagment.base

import com.dalbedex.android_tv.client.saLogic.infoClasses.ApplicationInfo
import java.time.Duration

interface IApplicationsRepository {

    fun insertApplicationToDb(info: ApplicationInfo)

    fun deleteApplicationFromDbByApplicationID(applicationID: Int)

    fun updateApplicationFullPath(applicationID: Int, newPath: String): String

    fun updateApplicationParameters(applicationID: Int, newParameters: String): String

    fun updateApplicationHideIconInTaskbar(applicationID: Int, hideIcon: Boolean): String

    fun updateApplicationOverridePlaylistSettingsAndTimeDuration(
        applicationID: Int,
        overridePlaylistSettings: Boolean,
        timespanDuration: Duration
    ): String

    /**
     * Takes the list to search as an argument, together with the screen ID to match.
     */
    fun getApplicationsByScreenID(
        applications: MutableList<ApplicationInfo>,
        screenID: String
    ): MutableList<ApplicationInfo>
}
