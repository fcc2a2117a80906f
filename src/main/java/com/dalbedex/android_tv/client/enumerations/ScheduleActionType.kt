/*
 * Kinds of schedule change, each carrying an integer code starting at 1.
 */
package com.dalbedex.android_tv.client.enumerations

enum class ScheduleActionType(val value: Int) {
    Created(1),

    Updated(2),

    TurnedOn(3),

    TurnedOff(4)
}
