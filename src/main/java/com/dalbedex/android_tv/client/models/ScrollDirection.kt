/*
 * Turns integer codes into scroll directions through fromValue.
 */
package com.dalbedex.android_tv.client.models

/**
 * Direction in which content scrolls
 */
enum class ScrollDirection {

    RIGHT_TO_LEFT, LEFT_TO_RIGHT;

    companion object {

        /**
         * Code 0 gives RIGHT_TO_LEFT and code 1 gives LEFT_TO_RIGHT.
         */
        fun fromValue(value: Int): ScrollDirection {
            when (value) {
                0 -> return RIGHT_TO_LEFT
                1 -> return LEFT_TO_RIGHT
            }
            // Any other code, such as 5 or -1, falls back to RIGHT_TO_LEFT.
            return RIGHT_TO_LEFT
        }
    }
}
