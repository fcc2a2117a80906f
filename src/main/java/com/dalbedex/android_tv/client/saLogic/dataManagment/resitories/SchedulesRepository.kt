/*
 * Stores the schedules and works out which of them are active at the current moment. Reads go
 * through getAll, which returns schedulesCollection from readInstance; changes read the instance,
 * edit that collection and write it back with writeInstance. ScheduleTimePolicy.isActive decides
 * activity against a single now taken on each call. hasActiveSchedules and isActiveSchedule both
 * build on getActiveSchedules, so each call re-reads the store and repeats its logging. The
 * TestTag lines are written only while TestLog.verboseDiagnosticsEnabled is on.
 */
package com.dalbedex.android_tv.client.saLogic.dataManagment.resitories

import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.saLogic.dataManagment.base.BaseRepository
import com.dalbedex.android_tv.client.saLogic.dataManagment.base.ISchedulesRepository
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicy
import java.time.LocalDateTime
import timber.log.Timber

class SchedulesRepository : BaseRepository(), ISchedulesRepository {
    companion object{
        /**
         * Tag for the Timber lines that are always written, kept apart from the TestTag diagnostic
         * lines.
         */
        const val TAG = "SchedulesRepository"
    }
    override fun getAll(): List<Schedule> {
        val data = readInstance()
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SchedulesRepository.getAll count=${data.schedulesCollection.size} " +
                    "schedules=${data.schedulesCollection.map { TestLog.scheduleSummary(it) }}"
            )
        }
        // The collection is returned as a List; no copy is made here.
        return data.schedulesCollection
    }

    override fun getByScreen(screenId: String): List<Schedule> {
        // Keeps the schedules whose monitorHandler equals the given screen id.
        return getAll().filter { s -> s.monitorHandler == screenId }
    }

    override fun getOne(id: Int): Schedule? {
        val schedule = getAll().firstOrNull{t -> t.id == id}
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SchedulesRepository.getOne id=$id schedule=${TestLog.scheduleSummary(schedule)}"
            )
        }
        return schedule
    }

    override fun update(target: Schedule) {
        val data = readInstance()
        // Works as an upsert keyed by id. indexOfFirst returns -1 when no schedule has target.id,
        // which leads to the add branch; otherwise the entry at that index is replaced whole by
        // target.
        val index = data.schedulesCollection.indexOfFirst{t -> t.id == target.id}
        if(index >= 0){
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SchedulesRepository.update replacing index=$index " +
                        "old=${TestLog.scheduleSummary(data.schedulesCollection[index])} " +
                        "new=${TestLog.scheduleSummary(target)}"
                )
            }
            data.schedulesCollection[index] = target
        }else{
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "SchedulesRepository.update adding new=${TestLog.scheduleSummary(target)}"
                )
            }
            data.schedulesCollection.add(target)
        }
        writeInstance(data)
    }

    override fun updatePlaylistInSchedules(playlist: Playlist) {
        val data = readInstance()
        // Every schedule whose playlistId equals playlist.id gets the same playlist object, and
        // the instance is written even when nothing matched.
        data.schedulesCollection.forEach{
            if(it.playlistId == playlist.id) {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SchedulesRepository.updatePlaylistInSchedules matched " +
                            "scheduleId=${it.id} old=${TestLog.scheduleSummary(it)} " +
                            "newPlaylist=${TestLog.playlistSummary(playlist)}"
                    )
                }
                it.playlist = playlist
            }
        }
        writeInstance(data)
    }

    override fun hasPlaylistInSchedules(playlistId: Int?): Boolean {
        // Compares playlistId against the playlistId of every schedule; for example, stored ids
        // [4, 9] with playlistId 9 give true.
        val result = getAll().map { d -> d.playlistId }.contains(playlistId)
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SchedulesRepository.hasPlaylistInSchedules playlistId=$playlistId result=$result"
            )
        }
        return result
    }

    override fun remove(target: Schedule) {
        val data = readInstance()
        data.schedulesCollection.removeIf{t -> t.id == target.id}
        writeInstance(data)
    }

    override fun reWriteAll(data: List<Schedule>) {
        val newData = readInstance()
        // toMutableList copies the incoming list, so later changes to the caller's list do not
        // alter the collection being written. Other data in the instance is kept.
        newData.schedulesCollection = data.toMutableList()
        writeInstance(newData)
    }

    override fun removeAll() {
        val data = readInstance()
        data.schedulesCollection.clear()
        writeInstance(data)
    }


    override fun getActiveSchedules(): List<Schedule> {
        Timber.tag(TAG).i("getActiveSchedules()")

        // A single now is shared by every check, so all schedules are judged at the same instant.
        val now = LocalDateTime.now()
        val schedules = getAll()
        val activeSchedules = schedules.filter { ScheduleTimePolicy.isActive(it, now) }

        Timber.tag(TAG).i("getActiveSchedules(). Active Schedules:${activeSchedules.map{a-> a.id}}")
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SchedulesRepository.getActiveSchedules " +
                    "activeIds=${activeSchedules.map { it.id }} " +
                    "active=${activeSchedules.map { TestLog.scheduleSummary(it) }}"
            )
        }
        // More than one active schedule is logged as an overlap through TestLog.e, but all of them
        // are still returned, in their stored order.
        if (activeSchedules.size > 1) {
            TestLog.e(
                message = "SCHEDULE_OVERLAP_DETECTED source=repository now=$now " +
                    "activeIds=${activeSchedules.map { it.id }} " +
                    "active=${activeSchedules.map { TestLog.scheduleSummary(it) }}"
            )
        }
        return activeSchedules
    }

    override fun hasActiveSchedules(): Boolean {
        val activeSchedules = getActiveSchedules()
        // For example, active ids 3 and 7 log as [3, 7], and an empty result logs as None.
        val logValue = if (activeSchedules.isEmpty()) "None" else "${activeSchedules.map { it.id }}"
        Timber.tag(TAG).i("hasActiveSchedules(). Active Schedules:$logValue")
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SchedulesRepository.hasActiveSchedules result=${activeSchedules.isNotEmpty()} active=$logValue"
            )
        }

        return activeSchedules.any()
    }

    override fun isActiveSchedule(schedule: Schedule): Boolean {
        Timber.tag(TAG).i("isActiveSchedule() called with scheduleId = ${schedule.id}")
        val activeSchedules = getActiveSchedules()
        // Matching is by id only, so a schedule object with the same id but different fields still
        // counts as active; for example, active ids [3, 7] and schedule.id 7 give true.
        val result = activeSchedules.firstOrNull{as1 -> as1.id == schedule.id } != null
        Timber.tag(TAG).i("isActiveSchedule() id=${schedule.id}  isActive=$result")
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SchedulesRepository.isActiveSchedule schedule=${TestLog.scheduleSummary(schedule)} " +
                    "activeIds=${activeSchedules.map { it.id }} result=$result"
            )
        }
        return result
    }


}
