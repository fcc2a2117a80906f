/*
 * Content status parsed by name, where fromName maps a null or unrecognised name to Waiting.
 */
package com.dalbedex.android_tv.client.enumerations

enum class ScreenContentStatus {
    Waiting,
    Pending,
    Playing,
    Uploading;

    companion object {
        fun fromName(name: String?): ScreenContentStatus =
            entries.firstOrNull { it.name == name } ?: Waiting
    }
}
