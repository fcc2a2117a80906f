/*
 * Groups a list of monitor keys with a playlist id that may be null.
 */
package com.dalbedex.android_tv.client.models

data class AssignAndPlayModel
    (val MonitorKeys: List<MonitorKey>,
     val IdPlaylist: Int?)
