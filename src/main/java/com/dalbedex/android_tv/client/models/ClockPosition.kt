/*
 * Maps an integer setting to a clock side.
 */
package com.dalbedex.android_tv.client.models

enum class ClockPosition {
    LEFT,
    RIGHT;

    companion object {
        /**
         * A value of 0 gives LEFT and 1 gives RIGHT, while any other value, such as 5, falls back
         * to LEFT.
         */
        fun fromValue(value: Int) : ClockPosition {
            return when (value) {
                0 -> LEFT
                1 -> RIGHT
                else -> LEFT
            }
        }
    }
}
