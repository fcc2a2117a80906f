/*
 * Keeps mutable app-wide state in one object: server URL, assigned code, a video flag and client
 * screens, each unset until assigned.
 */
package com.dalbedex.android_tv.common

import com.dalbedex.android_tv.data.api.models.AssignCodeResponseModel
import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ClientScreen

object GlobalProperties {
    var serverUrl: String? = null
    var assignCodeModel: AssignCodeResponseModel? = null
    var isVideoFile: Boolean = false
    var clientScreens: List<ClientScreen>? = null

    const val appSecret = "YOUR_APP_SECRET"
}
