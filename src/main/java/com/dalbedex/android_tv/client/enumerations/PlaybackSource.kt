/*
 * Names what started or stopped playback, and fromName maps a null or unknown name to None.
 */
package com.dalbedex.android_tv.client.enumerations

enum class PlaybackSource {
    None,
    Schedule,
    ManualStart,
    DelayedStart,
    ManualStopped;

    /**
     * Schedule and None are not overrides.
     */
    val isManualOverride: Boolean
        get() = this == ManualStart || this == DelayedStart || this == ManualStopped

    companion object {
        fun fromName(name: String?): PlaybackSource =
            entries.firstOrNull { it.name == name } ?: None
    }
}
