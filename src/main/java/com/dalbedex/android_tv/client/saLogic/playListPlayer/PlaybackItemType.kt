package com.dalbedex.android_tv.client.saLogic.playListPlayer

/**
 * isVideoSource counts ExVideo and YtVideo; isLocalSource counts ExVideo and Image, isRemoteSource YtVideo.
 */
enum class PlaybackItemType {
    ExVideo, YtVideo, Image,
    WebPage,
    Pdf,
    Foreground,
    Split
}
