package com.dalbedex.android_tv.client.enumerations

/**
 * None is used when no playlist items are available.
 */
enum class PlaylistItemType {
    // Will use when no playlistItems is available
    None,

    // Build a PlaylistItem list
    File,
    Url,
    LocalFile,
    Mixed
}
