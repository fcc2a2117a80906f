/*
 * Pairs each integer code with an optional age limit held as a java.time Duration, and fromValue
 * turns a stored code back into its entry.
 */
package com.dalbedex.android_tv.client.enumerations

import java.time.Duration

enum class MaxAge(val value: Int, val duration: Duration?) {
    /**
     * A null duration marks no limit, and fromValue also returns this entry for any unknown code
     * such as 14 or -1.
     */
    UNLIMITED(0, null),
    MIN_10(1, Duration.ofMinutes(10)),
    MIN_30(2, Duration.ofMinutes(30)),
    HOUR_1(3, Duration.ofHours(1)),
    HOUR_8(4, Duration.ofHours(8)),
    DAY_1(5, Duration.ofDays(1)),
    DAY_2(6, Duration.ofDays(2)),
    DAY_3(7, Duration.ofDays(3)),
    DAY_5(8, Duration.ofDays(5)),
    DAY_7(9, Duration.ofDays(7)),
    DAY_14(10, Duration.ofDays(14)),
    DAY_30(11, Duration.ofDays(30)),
    DAY_60(12, Duration.ofDays(60)),
    DAY_90(13, Duration.ofDays(90));

    companion object {
        fun fromValue(value: Int): MaxAge =
            entries.firstOrNull { it.value == value } ?: UNLIMITED
    }
}
