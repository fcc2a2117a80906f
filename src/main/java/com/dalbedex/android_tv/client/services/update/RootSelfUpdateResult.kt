/*
 * Describes the result of a root self-update attempt: either it started, with file paths, APK size
 * and the root command result, or it failed.
 */
package com.dalbedex.android_tv.client.services.update

import com.dalbedex.android_tv.data.machine_actions.RootCommandResult

sealed class RootSelfUpdateResult {
    data class Started(
        val sourceApkPath: String,
        val sourceApkSize: Long,
        val scriptPath: String,
        val tempApkPath: String,
        val logPath: String,
        val packageName: String,
        val launchComponent: String?,
        val rootResult: RootCommandResult
    ) : RootSelfUpdateResult()

    /**
     * rootResult and throwable both default to null, so a failure may carry only its reason.
     */
    data class Failed(
        val reason: String,
        val rootResult: RootCommandResult? = null,
        val throwable: Throwable? = null
    ) : RootSelfUpdateResult()
}
