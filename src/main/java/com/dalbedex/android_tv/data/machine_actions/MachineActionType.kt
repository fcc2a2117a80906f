package com.dalbedex.android_tv.data.machine_actions

/**
 * Defines the type of machine action to perform
 */
enum class MachineActionType {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
     */
    RESTART,
    SHUTDOWN,
    DISPLAY_OFF,
    DISPLAY_ON
}
