/*
 * Lifecycle states of a schedule, with None as the first entry.
 */
package com.dalbedex.android_tv.client.enumerations

enum class ScheduleState {
    None,
    Started,
    Stopped,
    Interrupted
}
