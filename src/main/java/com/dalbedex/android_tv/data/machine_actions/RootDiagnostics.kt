/*
 * Gathers the su path and permissions, overall root availability and each strategy's command
 * result.
 */
package com.dalbedex.android_tv.data.machine_actions

data class RootDiagnostics(
    val appId: String,
    val suPath: String,
    val suPermissions: String,
    val canRunRoot: Boolean,
    val strategyResults: List<RootCommandResult>
)
