/*
 * Mutable holder for one screen's status as received, covering machine identity, playlist,
 * schedule and application details; every field starts null, false or zero until set.
 */
package com.dalbedex.android_tv.realTimeInteraction.receivedDataModels

import com.dalbedex.android_tv.client.enumerations.ScreenContentMode
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import kotlin.time.Duration

class ScreenFrame {
    var machineName: String? = null
    var machinePhysicalAddress: String? = null
    var isPrimary: Boolean = false
    var screenContentStatus: ScreenContentStatus? = null
    var screenContentMode: ScreenContentMode? = null
    var snapshotInterval: Int = 0
    var playlistTitle: String? = null
    var isSplashEnabled: Boolean = false
    var playlistId: Int? = null
    var scheduleId: Int? = null
    var applicationId: Int? = null
    var monitorHandler:String? = null
   var applicationTitle:String? = null
    /**
     * A kotlin.time.Duration, so the remaining application time carries its own unit rather than a
     * bare number.
     */
    var appTimeLeft:Duration? = null
    var appPercentProgress:Int? = null
    var imageUrl: String? = null
}
