/*
 * Two choices of content to start: a playlist or a single app.
 */
package com.dalbedex.android_tv.client.enumerations

enum class StartContentOption {
    Playlist,
    SingleApp
}
