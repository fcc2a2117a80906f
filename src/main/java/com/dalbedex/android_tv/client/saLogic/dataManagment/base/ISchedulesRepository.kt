/*
 * Declares access to stored Schedule records: lookup, update and removal, replacing a playlist
 * held inside schedules, and checks on which schedules are active.
 */
package com.dalbedex.android_tv.client.saLogic.dataManagment.base

import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule

interface ISchedulesRepository {

    fun getAll(): List<Schedule>

    fun removeAll()

    /**
     * The result is nullable, so callers must handle a missing schedule.
     */
    fun getOne(id: Int): Schedule?

    fun update(schedule: Schedule)

    fun remove(schedule: Schedule)

    fun updatePlaylistInSchedules(updatedPlaylist: Playlist)

    fun getByScreen(screenID: String): List<Schedule>

    fun getActiveSchedules(): List<Schedule>

    fun isActiveSchedule(schedule: Schedule): Boolean

    fun reWriteAll(schedules: List<Schedule>)


    fun hasActiveSchedules(): Boolean

    /**
     * The playlist ID parameter is nullable.
     */
    fun hasPlaylistInSchedules(playlistID: Int?):Boolean
}
