/*
 * Keeps the stored application entries that are tied to screens: it adds entries, removes them by
 * id, lists them by screen and changes single fields. Every change reads the instance with
 * readInstance, edits applicationInfoCollection in memory and then passes the whole instance to
 * writeInstance, so an edit is only kept if writeInstance runs after it. The field-update methods
 * report any exception to App Center Crashes and return its message; otherwise they return
 * databaseIsUpdatedMessage.
 */
package com.dalbedex.android_tv.client.saLogic.dataManagment.resitories

import com.dalbedex.android_tv.client.saLogic.dataManagment.base.BaseRepository
import com.dalbedex.android_tv.client.saLogic.dataManagment.base.IApplicationsRepository
import com.dalbedex.android_tv.client.saLogic.infoClasses.ApplicationInfo
import com.microsoft.appcenter.crashes.Crashes
import java.time.Duration

class ApplicationsRepository : BaseRepository(), IApplicationsRepository {

    /**
     * Returned by each update method when no exception occurs, including when no entry has the
     * given id and nothing is written.
     */
    private val databaseIsUpdatedMessage = "Database is updated"

    override fun insertApplicationToDb(app: ApplicationInfo){
        val data = readInstance()
        // The stored entry is a new ApplicationInfo built from the fields of app, so it is a
        // separate object from app; there is no check for an entry that already has the same id.
        data.applicationInfoCollection.add(
            ApplicationInfo(app.id,
                app.fullPath,
                app.parameters,
                app.screenID,
                hideIconInTaskbar = app.hideIconInTaskbar,
                timeDuration = app.timeDuration,
                incognitoMode = app.incognitoMode,
                isMuted = app.isMuted,
                windowStateMaximized = app.windowStateMaximized
            ))
        writeInstance(data)
    }

    override fun deleteApplicationFromDbByApplicationID(id: Int){
        val data = readInstance()
        // Removes every entry with this id, so duplicates go too; an unknown id leaves the
        // collection unchanged, but it is still written back.
        data.applicationInfoCollection.removeAll { t -> t.id == id }
        writeInstance(data)
    }

    override fun getApplicationsByScreenID(list: MutableList<ApplicationInfo>, screenID: String): MutableList<ApplicationInfo> {
        // The caller's list is emptied and refilled, and that same object is returned, so any
        // other reference to it sees the new contents.
        list.clear()
        val data = readInstance().applicationInfoCollection.filter { t -> t.screenID == screenID }
        list.addAll(data)
        return list
    }

    override fun updateApplicationHideIconInTaskbar(id: Int, hideIcon: Boolean): String {
        try {
            val data = readInstance()
            // Only the first entry with this id is changed; if there is none, let is skipped and
            // nothing is written.
            val currentApplication = data.applicationInfoCollection.firstOrNull{t-> t.id == id}
            currentApplication?.let {
                val index = data.applicationInfoCollection.indexOf(currentApplication)
                data.applicationInfoCollection[index].hideIconInTaskbar = hideIcon
                writeInstance(data)
            }

            return databaseIsUpdatedMessage
        } catch (e: Exception) {
            Crashes.trackError(e)
            // Callers tell success from failure by comparing the result with the success message;
            // a null exception message becomes an empty string.
            return e.message ?: ""
        }
    }

    override fun updateApplicationOverridePlaylistSettingsAndTimeDuration(
        id: Int, overridePlaylistSettings: Boolean, timeDuration: Duration): String {
        try {
            val data = readInstance()
            val currentApplication = data.applicationInfoCollection.firstOrNull{t-> t.id == id }
            currentApplication?.let {
                // Only timeDuration is stored here, and the matched entry is changed directly
                // rather than through an index.
                it.timeDuration = timeDuration
                writeInstance(data)
            }
            return databaseIsUpdatedMessage
        } catch (e: Exception) {
            Crashes.trackError(e)
            return e.message ?: ""
        }
    }

    override fun updateApplicationFullPath(id: Int, newPath: String): String {
        try {
            val data = readInstance()
            val currentApplication = data.applicationInfoCollection.firstOrNull{t-> t.id == id}
            currentApplication?.let {
                val index = data.applicationInfoCollection.indexOf(it)
                data.applicationInfoCollection[index].fullPath = newPath
                writeInstance(data)
            }
            return databaseIsUpdatedMessage
        } catch (e: Exception) {
            Crashes.trackError(e)
            return e.message ?: ""
        }
    }

    override fun updateApplicationParameters(id: Int, newParameters: String): String {
        try {
            val data = readInstance()
            val currentApplication = data.applicationInfoCollection.firstOrNull{t-> t.id == id}
            currentApplication?.let {
                val index = data.applicationInfoCollection.indexOf(it)
                data.applicationInfoCollection[index].parameters = newParameters
                writeInstance(data)
            }
            return databaseIsUpdatedMessage
        } catch (e: Exception) {
            Crashes.trackError(e)
            return e.message ?: ""
        }
    }


}
