/*
 * Declares how a Schedule is turned into the list of its next ScheduleTrigger entries.
 */
package com.dalbedex.android_tv.client.saLogic.contentManager.scheduleFactory.interfaces

import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.models.ScheduleTrigger

interface IScheduler {
    fun createNextTriggers(schedule: Schedule): List<ScheduleTrigger>
}
