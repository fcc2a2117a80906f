/*
 * Maps stored integer codes to Android modes, with any unknown code resolving to Default.
 */
package com.dalbedex.android_tv.client.enumerations

enum class AndroidMode(val value: Int) {
    Default(0),
    Maintenance(1);

    companion object {
        fun fromValue(value: Int): AndroidMode =
            entries.firstOrNull { it.value == value } ?: Default
    }
}
