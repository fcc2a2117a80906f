/*
 * Waits for a download to finish without reading its result.
 */
package com.dalbedex.android_tv.client.services

import kotlinx.coroutines.Deferred

internal suspend fun awaitDownload(currentDownload: Deferred<Boolean>) {
    currentDownload.join()
}
