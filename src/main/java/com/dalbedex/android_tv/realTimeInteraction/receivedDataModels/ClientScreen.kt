package com.dalbedex.android_tv.realTimeInteraction.receivedDataModels

import com.dalbedex.android_tv.client.enumerations.ScreenContentMode
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus

/**
 * Fields use capitalised names and default values, so any missing field is filled by its default
 * instead of failing the construction.
 */
data class ClientScreen(
    val ScreenId: String? = null,
    val ScreenIndex: Int = 0,
    val ScreenName: String? = null,
    val IsPrimary: Boolean = false,
    val IsSplashEnabled: Boolean = false,
    val ScreenContentStatus: ScreenContentStatus? = null,
    val ScreenContentMode: ScreenContentMode? = null,
    val PlaylistItemType: Int = 0,
    val Image: String? = null,
    val SchedulerRunning: Boolean = false,
    val ToDecreaseSnapshot: Boolean = false,
    val ScheduleId: Int? = null,
    val PlaylistId: Int? = null,
    val ApplicationId: Int? = null,
    val PlaylistTitle: String? = null,
    val ApplicationTitle: String? = null,
    val AppPercentProgress: Int? = null,
    val AppTimeLeft: String? = null
)

/**
 * Builds a multi-line dump of selected fields only. Nulls print as the text "null". The last two
 * lines have no commas between them.
 */
fun ClientScreen.toPrintLog(): String {
    return  "{ \n" +
            " ScreenId : ${this.ScreenId}, \n" +
            " ScreenName : ${this.ScreenName}, \n" +
            " PlaylistItemType : ${this.PlaylistItemType}, \n" +
            " PlaylistId : ${this.PlaylistId}, \n" +
            " PlaylistTitle : ${this.PlaylistTitle}, \n" +
            " ApplicationTitle : ${this.ApplicationTitle}, \n" +
            " AppPercentProgress : ${this.AppPercentProgress}, \n" +
            " AppTimeLeft : ${this.AppTimeLeft}, \n" +
            " ScreenContentStatus : ${this.ScreenContentStatus} \n" +
            " ScreenContentMode : ${this.ScreenContentMode} \n" +
            "}"
}
