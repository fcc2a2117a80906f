/*
 * Logs out through a new SetupService; any exception is logged, not rethrown.
 */
package com.dalbedex.android_tv.client.services.singletones

import timber.log.Timber

internal suspend fun SignalRService.forceLogoutWork() {
    try {
        SetupService().logOut()
    } catch (e: Exception) {
        Timber.tag("SignalRService").e(e, "Error during logout")
    }
}
