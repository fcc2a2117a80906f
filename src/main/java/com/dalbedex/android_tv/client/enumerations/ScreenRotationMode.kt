/*
 * Rotation modes keyed by integer codes 0 to 3, where fromValue maps any other code to Landscape.
 */
package com.dalbedex.android_tv.client.enumerations

enum class ScreenRotationMode(val value: Int) {
    Landscape(0),

    Portrait(1),

    LandscapeFlipped(2),

    PortraitFlipped(3);

    companion object {
        fun fromValue(value: Int): ScreenRotationMode =
            entries.firstOrNull { it.value == value } ?: Landscape
    }
}
