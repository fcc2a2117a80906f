/*
 * Process-wide mutable holder for the current session: authentication result, selected monitor and
 * machine, address, user, location and key. Every field starts as null, so readers must handle the
 * unset case.
 */
package com.dalbedex.android_tv.common.user

import com.dalbedex.android_tv.client.models.machineModel.Machine
import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.services.auth.AuthenticationResult

object UserProperties {
    var authenticationResult: AuthenticationResult? = null;
    var currentMonitor : Monitor? = null;
    var currentMachine : Machine? = null;
    var physicalAddress : String? = null;
    var userName : String? = null;
    var locationName : String? = null;
    var privateKey : String? = null;
}
