/*
 * Schedule recurrence kinds, each tied to an integer code from 1.
 */
package com.dalbedex.android_tv.client.enumerations

enum class ScheduleType(val value: Int) {
    Daily(1),

    Weekly(2),

    ByDate(3)
}
