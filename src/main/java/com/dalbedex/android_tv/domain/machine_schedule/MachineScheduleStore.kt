/*
 * Loads and saves a single MachineScheduleState; load is nullable, so callers must handle the case
 * where no state is returned.
 */
package com.dalbedex.android_tv.domain.machine_schedule

interface MachineScheduleStore {
    fun load(): MachineScheduleState?
    fun save(state: MachineScheduleState)
}
