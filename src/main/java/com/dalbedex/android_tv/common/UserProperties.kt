/*
 * Process-wide mutable holder for user fields and the current Machine and Monitor selection, each
 * null until assigned.
 */
package com.dalbedex.android_tv.common

import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.models.machineModel.Machine

object UserProperties {
    var userName: String? = null
    var physicalAddress: String? = null
    var privateKey: String? = null
    var locationName: String? = null
    var currentMachine: Machine? = null
    var currentMonitor: Monitor? = null
}
