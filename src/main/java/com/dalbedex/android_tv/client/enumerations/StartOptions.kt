/*
 * Start choice between the default behaviour and a playlist.
 */
package com.dalbedex.android_tv.client.enumerations

enum class StartOptions {
    Default,
    Playlist
}
