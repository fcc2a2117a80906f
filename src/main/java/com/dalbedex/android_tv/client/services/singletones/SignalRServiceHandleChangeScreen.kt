/*
 * Runs the change-screen command package's action, waits 500 ms, then clears the service's
 * change-screen flag.
 */
package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.commandPackageEntities.ChangeScreenCommandPackage
import kotlinx.coroutines.delay

internal suspend fun SignalRService.handleChangeScreenWork(cscp: ChangeScreenCommandPackage) {
    cscp.Action()

    delay(500)
    resetChangeScreenFlag()
}
