package com.dalbedex.android_tv.data.convertors

import java.time.Duration

/**
 * Converts the server's "HH:mm:ss" durations (optionally with fractional seconds, as a .NET
 * TimeSpan writes them) into a [Duration]. Hours do not wrap at 24, so "25:01:01" is 25 h 1 min
 * 1 s. A null, blank or unreadable value gives [Duration.ZERO].
 */
object DurationConverter {
    fun stringToDuration(value: String?): Duration {
        val parts = value?.trim()?.split(":") ?: return Duration.ZERO
        // Day parts are not read: "1.02:00:00" fails on the hours and gives ZERO.
        if (parts.size != 3) return Duration.ZERO
        val hours = parts[0].toLongOrNull() ?: return Duration.ZERO
        val minutes = parts[1].toLongOrNull() ?: return Duration.ZERO
        // Fractional seconds are kept to the millisecond and the rest is cut off: "00:00:01.2345"
        // gives 1234 ms.
        val seconds = parts[2].toBigDecimalOrNull() ?: return Duration.ZERO
        return Duration.ofHours(hours)
            .plusMinutes(minutes)
            .plusMillis(seconds.movePointRight(3).toLong())
    }
}
