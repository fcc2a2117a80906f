/*
 * Holds settings that Gson fills from JSON keys such as "TextSize" and turns the numeric text size
 * and scroll speed levels into float values.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName
import kotlin.ranges.coerceIn

/**
 * scrollDirectionValue, clockFormatValue and clockPositionValue stay raw ints here, and nothing in
 * this class converts them.
 */
data class RssTicketSettings(
    @SerializedName("Id") val id: Int,
    @SerializedName("PlaylistItemId") val playlistItemId: Int,
    @SerializedName("Url") val url: String,
    @SerializedName("TextSize") val textSize: Int,
    @SerializedName("TextColor") val textColor: String,
    @SerializedName("ScrollSpeed") val scrollSpeed: Int,
    @SerializedName("BackgroundColor") val backgroundColor: String,
    @SerializedName("IncludeTitle") val includeTitle: Boolean,
    @SerializedName("IncludeContent") val includeContent: Boolean,
    @SerializedName("ShowSeconds") val showSeconds: Boolean,
    @SerializedName("ScrollDirection") val scrollDirectionValue: Int,
    @SerializedName("ClockFormat") val clockFormatValue: Int,
    @SerializedName("ClockPosition") val clockPositionValue: Int,
    @SerializedName("FileId") val fileId: String?,
    @SerializedName("File") val file: File?,
    @SerializedName("ShowClock") val isClockShown: Boolean,
    @SerializedName("PositionY") val positionY: Int = 0,
    @SerializedName("MaxAge") val maxAge: Int
) {
    /**
     * Levels 1 to 8 map to growing sizes. Any other level, including 0 or a negative one, falls
     * back to 46, the same as level 4, so a textSize of 9 gives 46f.
     */
    fun mapTextSizeToSp(): Float = when (textSize) {
        1 -> 20f; 2 -> 26f; 3 -> 34f; 4 -> 46f; 5 -> 54f; 6 -> 62f; 7 -> 72f; 8 -> 84f
        else -> 46f
    }

    /**
     * Speed is clamped to 1..15 before it is multiplied by 20, so the result is always between 20
     * and 300. For example, 0 gives 20f, 7 gives 140f and 40 gives 300f.
     */
    fun mapSpeedLevelToDp(): Float = (scrollSpeed.coerceIn(1, 15)) * 20f
}
