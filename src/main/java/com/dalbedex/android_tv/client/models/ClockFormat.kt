/*
 * Maps an integer setting to a clock format.
 */
package com.dalbedex.android_tv.client.models

enum class ClockFormat {
    TWELVE_HOUR,
    TWELVE_FOUR_HOUR;

    companion object {
        /**
         * A value of 0 gives TWELVE_HOUR, while 1 and any other value, such as -1 or 7, give
         * TWELVE_FOUR_HOUR.
         */
        fun fromValue(value: Int) : ClockFormat {
            return when (value) {
                0->TWELVE_HOUR
                1->TWELVE_FOUR_HOUR
                else->TWELVE_FOUR_HOUR
            }
        }
    }
}
