/*
 * Restarts the app by running an am start command for its own launcher activity through the root
 * shell executor. It logs the outcome and returns the result's success flag.
 */
package com.dalbedex.android_tv.data.machine_actions

import android.content.ComponentName
import android.content.Context

import com.dalbedex.android_tv.presentation.origin.OriginActivity

import timber.log.Timber

class RootApplicationRestarter(
    context: Context,
    private val rootShellExecutor: RootShellExecutor
) : ApplicationRestarter {

    private val appContext = context.applicationContext
    /**
     * Built once at construction, in the short package/class form that the -n option of am start
     * expects.
     */
    private val launchComponent = ComponentName(appContext, OriginActivity::class.java).flattenToShortString()

    override suspend fun restartApplication(reason: String): Boolean {
        val command = buildString {
            // -S force-stops the app before starting it, and -W waits for the launch to finish, so
            // a running instance is restarted.
            append("am start -S -W ")
            append("-a android.intent.action.MAIN ")
            append("-c android.intent.category.LAUNCHER ")
            append("-n ")
            append(launchComponent)
        }

        Timber.tag(TAG).i(
            "restartApplication(): executing root-based app restart. reason=$reason, launchComponent=$launchComponent"
        )

        val result = rootShellExecutor.execute(command)
        if (result.success) {
            Timber.tag(TAG).i("restartApplication(): root-based restart command completed successfully")
        } else {
            Timber.tag(TAG).e(
                "restartApplication(): root-based restart command failed. strategy=${result.strategy}, reason=${result.failureReason}, exitCode=${result.exitCode}, stderr=${result.stderr}"
            )
        }
        // Callers get false for any failure that is logged above.
        return result.success
    }

    companion object {
        private const val TAG = "ApplicationRestarter"
    }
}
