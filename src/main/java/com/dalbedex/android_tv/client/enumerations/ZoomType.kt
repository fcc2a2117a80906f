/*
 * Zoom directions keyed by integer code, where fromInt returns null for any code other than 1 and
 * 2.
 */
package com.dalbedex.android_tv.client.enumerations

enum class ZoomType(val value: Int) {
    ZoomIn(1),
    ZoomOut(2);

    companion object {
        fun fromInt(value: Int): ZoomType? =
            values().firstOrNull { it.value == value }
    }
}
