/*
 * Maps integer codes from the server to schedule actions and gives each action a separate internal
 * executionOrder, so both display actions rank ahead of restart, shutdown and app restart.
 */
package com.dalbedex.android_tv.domain.machine_schedule

enum class MachineScheduledAction(
    val serverCode: Int,
    internal val executionOrder: Int
) {
    RESTART(0, 2),
    SHUTDOWN(1, 3),
    RESTART_APP(2, 4),
    DISPLAY_ON(3, 0),
    DISPLAY_OFF(4, 1);

    companion object {
        /**
         * A null or unmatched code, for example 7, throws IllegalArgumentException instead of
         * returning a default.
         */
        fun fromServerCode(code: Int?): MachineScheduledAction =
            values().firstOrNull { it.serverCode == code }
                ?: throw IllegalArgumentException("Unsupported ScheduleActionType: $code")
    }
}
