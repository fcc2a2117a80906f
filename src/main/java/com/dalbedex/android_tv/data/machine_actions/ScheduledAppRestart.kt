package com.dalbedex.android_tv.data.machine_actions

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process

import com.dalbedex.android_tv.presentation.origin.OriginActivity

import timber.log.Timber

/**
 * Restarts the app through a helper process: [restart] opens [RestartActivity], which the manifest
 * runs in the ":restart" process. That process ends the main process, opens OriginActivity again
 * (so a fresh main process starts) and ends itself. MawiOriginApp returns early in the helper
 * process ([isRestartProcess]).
 */
object ScheduledAppRestart {
    private const val TAG = "MachineAppRestart"
    private const val RESTART_PROCESS_SUFFIX = ":restart"
    private const val EXTRA_MAIN_PROCESS_PID = "main_process_pid"

    fun restart(context: Context) {
        Timber.tag(TAG).i("restart_requested pid=%s", Process.myPid())
        // The pid tells the helper which process to end. NEW_TASK lets this start from a context
        // that is not an activity.
        context.startActivity(
            Intent(context, RestartActivity::class.java)
                .putExtra(EXTRA_MAIN_PROCESS_PID, Process.myPid())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun isRestartProcess(context: Context): Boolean =
        currentProcessName(context)?.endsWith(RESTART_PROCESS_SUFFIX) == true

    private fun currentProcessName(context: Context): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Application.getProcessName exists from API 28. Older versions look up this pid among
            // the running processes and give null when it is absent.
            Application.getProcessName()
        } else {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        }

    /** Runs in the helper process only. */
    class RestartActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val mainPid = intent.getIntExtra(EXTRA_MAIN_PROCESS_PID, -1)
            // -1 when the extra is missing. The pid check keeps the helper from ending itself at
            // this step.
            if (mainPid > 0 && mainPid != Process.myPid()) Process.killProcess(mainPid)
            startActivity(
                Intent(this, OriginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
            // Ends the process only when it really is ":restart", so this activity never kills the
            // main process.
            if (isRestartProcess(this)) Process.killProcess(Process.myPid())
        }
    }
}
