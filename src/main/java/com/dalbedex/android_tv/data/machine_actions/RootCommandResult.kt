/*
 * Records one root shell command run: the command, the strategy used, the exit code, the captured
 * output, a timeout flag, the failure reason and any exception.
 */
package com.dalbedex.android_tv.data.machine_actions

data class RootCommandResult(
    val success: Boolean,
    val command: String,
    val strategy: String,
    val exitCode: Int? = null,
    val stdout: String = "",
    val stderr: String = "",
    val timedOut: Boolean = false,
    val failureReason: RootFailureReason = RootFailureReason.NONE,
    val exception: Throwable? = null
)
