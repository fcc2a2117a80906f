package com.dalbedex.android_tv.client.services.singletones

/**
 * Why FileLoader is asked to pull a playlist's files again.
 */
enum class NewPullReason {
    ASSIGNED_CHANGED,
    /**
     * Pull again because an earlier download of the playlist did not finish.
     */
    INCOMPLETE_PLAYLIST_DOWNLOAD
}
