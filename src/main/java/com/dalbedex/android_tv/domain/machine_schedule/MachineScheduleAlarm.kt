package com.dalbedex.android_tv.domain.machine_schedule

import java.time.Instant

/**
 * Arms the wall-clock wakeup used to enter the engine when due.
 *
 * The alarm payload carries revision metadata only. [MachineScheduleEngine.claim] validates both
 * revision and due time before returning work, preventing an older broadcast from acting on a newer
 * replacement schedule or from becoming due early.
 */
interface MachineScheduleAlarm {
    /**
     * The revision passed here is what claim later compares against the persisted revision; a
     * mismatch makes the delivery stale.
     */
    fun arm(revision: String, at: Instant)
    /**
     * Called before every re-arm, so at most one wakeup is outstanding.
     */
    fun cancel()
}
