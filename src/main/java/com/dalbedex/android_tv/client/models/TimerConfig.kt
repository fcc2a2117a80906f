/*
 * Holds the position, size, colours and mode of a timer for one playlist item, with each property
 * mapped to a capitalised JSON key by Gson.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName

/**
 * The last three defaults apply only when Kotlin callers leave those arguments out; the interval
 * is text such as 00:00:30.
 */
data class TimerConfig(
    @SerializedName("Id")
    val id: Int,
    @SerializedName("PlaylistItemId")
    val playlistItemId: Int,
    @SerializedName("ShowSeconds")
    val showSeconds: Boolean,
    @SerializedName("PositionX")
    val positionX: Int,
    @SerializedName("PositionY")
    val positionY: Int,
    @SerializedName("Width")
    val width: Int,
    @SerializedName("Height")
    val height: Int,
    @SerializedName("TimerType")
    val type: TimerType,
    @SerializedName("TimerInterval")
    val interval: String = "00:00:30",
    @SerializedName("TextColor")
    val textColor: String = "#000000",
    @SerializedName("BackgroundColor")
    val backgroundColor: String = "#FF0000"
)
