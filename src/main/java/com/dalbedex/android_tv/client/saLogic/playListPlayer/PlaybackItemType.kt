package com.dalbedex.android_tv.client.saLogic.playListPlayer

/**
 * isVideoSource counts ExVideo and YtVideo. The source checks count ExVideo and Image.
 */
enum class PlaybackItemType {
    ExVideo, YtVideo, Image,
    WebPage,
    Pdf,
    Foreground,
    Split
}
