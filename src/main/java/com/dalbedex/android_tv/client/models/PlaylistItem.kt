package com.dalbedex.android_tv.client.models

/**
 * Produces one line per item, led by a newline, so items stack vertically inside the playlist log.
 */
fun PlaylistItem.toPrintLog():String{
    return "\n{ Position:$Position, Title:$PlaylistItemTitle, Duration:$Duration }"
}
