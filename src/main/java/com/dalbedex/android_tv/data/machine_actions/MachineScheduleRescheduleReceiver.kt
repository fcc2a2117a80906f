/*
 * Logs the intent action under the planner's tag for any broadcast it receives, then has the
 * Koin-injected planner restore the schedule with recalculation.
 */
package com.dalbedex.android_tv.data.machine_actions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import timber.log.Timber

class MachineScheduleRescheduleReceiver : BroadcastReceiver(), KoinComponent {
    private val planner: MachineActionsPlanner by inject()

    override fun onReceive(context: Context, intent: Intent?) {
        Timber.tag("MachineActionsPlanner").i("recovery action=%s", intent?.action)
        planner.restore(recalculate = true)
    }
}
