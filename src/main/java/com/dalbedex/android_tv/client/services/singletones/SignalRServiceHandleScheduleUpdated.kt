/*
 * Reacts to a schedule change: a turned-off schedule is applied at once, and every action type
 * then requests a schedule snapshot sync with the same reason.
 */
package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.commandPackageEntities.ScheduleActionsCommandPackage
import com.dalbedex.android_tv.client.enumerations.ScheduleActionType

internal suspend fun SignalRService.handleScheduleUpdated(
    actionType: ScheduleActionType,
    sacp: ScheduleActionsCommandPackage,
    reason: String
) {
    if (actionType == ScheduleActionType.TurnedOff) {
        applyTurnedOffImmediately(sacp.schedule, reason)
    }

    requestScheduleSnapshotSync(reason)
}
