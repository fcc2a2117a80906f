/*
 * Describes one screen as received in JSON and turns part of it into a log string. Each
 * @SerializedName binds a PascalCase key to a camelCase property. The IDs, texts and content enums
 * are nullable, so a missing key leaves null. toPrintLog only reads the values already built and
 * returns a brace-wrapped string with one field per line.
 */
package com.dalbedex.android_tv.realTimeInteraction.receivedDataModels

import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.client.enumerations.ScreenContentMode
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and a
 * deserializer that calls it keeps these defaults for absent keys, such as screenIndex 0.
 */
data class ClientScreen(
    @SerializedName("ScreenId") val screenId: String? = null,
    @SerializedName("ScreenIndex") val screenIndex: Int = 0,
    @SerializedName("ScreenName") val screenName: String? = null,
    @SerializedName("IsPrimary") val isPrimary: Boolean = false,
    @SerializedName("IsSplashEnabled") val isSplashEnabled: Boolean = false,
    @SerializedName("ScreenContentStatus") val screenContentStatus: ScreenContentStatus? = null,
    @SerializedName("ScreenContentMode") val screenContentMode: ScreenContentMode? = null,
    @SerializedName("PlaylistItemType") val playlistItemType: Int = 0,
    @SerializedName("Image") val image: String? = null,
    @SerializedName("SchedulerRunning") val schedulerRunning: Boolean = false,
    @SerializedName("ToDecreaseSnapshot") val toDecreaseSnapshot: Boolean = false,
    @SerializedName("ScheduleId") val scheduleId: Int? = null,
    @SerializedName("PlaylistId") val playlistId: Int? = null,
    @SerializedName("ApplicationId") val applicationId: Int? = null,
    @SerializedName("PlaylistTitle") val playlistTitle: String? = null,
    @SerializedName("ApplicationTitle") val applicationTitle: String? = null,
    @SerializedName("AppPercentProgress") val appPercentProgress: Int? = null,
    @SerializedName("AppTimeLeft") val appTimeLeft: String? = null
)

/**
 * Prints only ten fields and leaves out the index, the flags, the image and the schedule and
 * application IDs; a null value prints as the text null.
 */
fun ClientScreen.toPrintLog(): String {
    return  "{ \n" +
            " ScreenId : ${this.screenId}, \n" +
            " ScreenName : ${this.screenName}, \n" +
            " PlaylistItemType : ${this.playlistItemType}, \n" +
            " PlaylistId : ${this.playlistId}, \n" +
            " PlaylistTitle : ${this.playlistTitle}, \n" +
            " ApplicationTitle : ${this.applicationTitle}, \n" +
            " AppPercentProgress : ${this.appPercentProgress}, \n" +
            " AppTimeLeft : ${this.appTimeLeft}, \n" +
            " ScreenContentStatus : ${this.screenContentStatus} \n" +
            " ScreenContentMode : ${this.screenContentMode} \n" +
            "}"
}
