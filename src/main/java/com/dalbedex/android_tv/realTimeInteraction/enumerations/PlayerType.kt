/*
 * Maps integer codes 1 to 8 to player actions.
 */
package com.dalbedex.android_tv.realTimeInteraction.enumerations

enum class PlayerType(val value: Int) {
    Forwards(1),
    Backwards(2),
    Refresh(3),
    Start(4),
    Stop(5),
    DelayedStart(6),
    OneTimeNonLead(7),
    OneTimeLead(8);

    companion object {
        fun fromValue(value: Int): PlayerType {
            // Unknown codes fall back to Start, so fromValue(9) returns Start.
            return PlayerType.values().firstOrNull { x -> x.value == value } ?: Start
        }
    }
}
