/*
 * Turns the display off or on and reboots or shuts down the device by running shell commands
 * through RootShellExecutor, and reports each outcome as a Boolean. The display methods read
 * PowerManager.isInteractive before the command and again one second after it, so success is
 * judged by the observed state. When the first key event leaves the state unchanged, they send one
 * power-key event as a fallback. Reboot and shutdown try an ordered list of commands and stop at
 * the first one the executor reports as successful. Every public method first calls
 * logDiagnosticsOnce, and a result whose failure reason means root is unusable ends the operation
 * with false.
 */
package com.dalbedex.android_tv.data.machine_actions

import android.content.Context
import android.os.PowerManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import timber.log.Timber

class RootDisplayPowerController(
    context: Context,
    private val rootShellExecutor: RootShellExecutor
) : DisplayPowerController {

    /**
     * isInteractive on this manager is the only source of display state that the two display
     * methods rely on.
     */
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    /**
     * Shared by all four public methods, so the diagnostics run only for whichever call comes
     * first on this instance.
     */
    private val diagnosticsStarted = AtomicBoolean(false)

    override suspend fun turnDisplayOff(): Boolean {
        logDiagnosticsOnce()

        // If the display is already off, no command runs and the method returns true, so repeated
        // calls do nothing further.
        val wasInteractive = powerManager.isInteractive
        Timber.tag(TAG).i("turnDisplayOff(): started. wasInteractive=$wasInteractive")

        if (!wasInteractive) {
            Timber.tag(TAG).i("turnDisplayOff(): device is already not interactive. Treating as success.")
            return true
        }

        val sleepResult = rootShellExecutor.execute(COMMAND_SLEEP)

        // With no usable root, the one-second wait and the fallback are skipped because the
        // fallback goes through the same root executor.
        if (isRootUnavailable(sleepResult)) {
            Timber.tag(TAG).e(
                "turnDisplayOff(): root is not available for app. Skipping state delay and fallback. reason=${sleepResult.failureReason}"
            )
            return false
        }

        // Gives the system time to change power state before isInteractive is read again. Reading
        // it too early could see the old state and send the power-key fallback for no reason.
        delay(1_000)

        val isInteractiveAfterSleep = powerManager.isInteractive
        Timber.tag(TAG).i(
            "turnDisplayOff(): sleep result. success=${sleepResult.success}, strategy=${sleepResult.strategy}, " +
                "reason=${sleepResult.failureReason}, exitCode=${sleepResult.exitCode}, " +
                "isInteractiveAfter=$isInteractiveAfterSleep"
        )

        if (!isInteractiveAfterSleep) {
            Timber.tag(TAG).i("turnDisplayOff(): completed successfully.")
            return true
        }

        // Reached whenever the device stayed interactive, whatever the command reported; success
        // alone is not trusted.
        Timber.tag(TAG).w("turnDisplayOff(): sleep did not work. Trying KEYCODE_POWER fallback.")
        val fallbackResult = rootShellExecutor.execute(COMMAND_POWER_TOGGLE)
        delay(1_000)

        val isInteractiveAfterFallback = powerManager.isInteractive
        Timber.tag(TAG).i(
            "turnDisplayOff(): fallback result. success=${fallbackResult.success}, strategy=${fallbackResult.strategy}, " +
                "reason=${fallbackResult.failureReason}, exitCode=${fallbackResult.exitCode}, " +
                "isInteractiveAfterFallback=$isInteractiveAfterFallback"
        )

        // The command report and the observed state must agree. For example, success=true while
        // still interactive gives false, and success=false with the screen now off also gives
        // false.
        return fallbackResult.success && !isInteractiveAfterFallback
    }

    override suspend fun turnDisplayOn(): Boolean {
        logDiagnosticsOnce()

        val wasInteractive = powerManager.isInteractive
        Timber.tag(TAG).i("turnDisplayOn(): started. wasInteractive=$wasInteractive")

        // This mirrors turnDisplayOff with the state test reversed: an already interactive device
        // counts as success without running a command.
        if (wasInteractive) {
            Timber.tag(TAG).i("turnDisplayOn(): device is already interactive. Treating as success.")
            return true
        }

        val wakeupResult = rootShellExecutor.execute(COMMAND_WAKEUP)

        if (isRootUnavailable(wakeupResult)) {
            Timber.tag(TAG).e(
                "turnDisplayOn(): root is not available for app. Skipping state delay and fallback. reason=${wakeupResult.failureReason}"
            )
            return false
        }

        delay(1_000)

        val isInteractiveAfterWakeup = powerManager.isInteractive
        Timber.tag(TAG).i(
            "turnDisplayOn(): wakeup result. success=${wakeupResult.success}, strategy=${wakeupResult.strategy}, " +
                "reason=${wakeupResult.failureReason}, exitCode=${wakeupResult.exitCode}, " +
                "isInteractiveAfter=$isInteractiveAfterWakeup"
        )

        // Only the observed state decides success here; the wakeup command's own success flag is
        // logged but not checked.
        if (isInteractiveAfterWakeup) {
            Timber.tag(TAG).i("turnDisplayOn(): completed successfully.")
            return true
        }

        Timber.tag(TAG).w("turnDisplayOn(): wakeup did not work. Trying KEYCODE_POWER fallback.")
        val fallbackResult = rootShellExecutor.execute(COMMAND_POWER_TOGGLE)
        delay(1_000)

        val isInteractiveAfterFallback = powerManager.isInteractive
        Timber.tag(TAG).i(
            "turnDisplayOn(): fallback result. success=${fallbackResult.success}, strategy=${fallbackResult.strategy}, " +
                "reason=${fallbackResult.failureReason}, exitCode=${fallbackResult.exitCode}, " +
                "isInteractiveAfterFallback=$isInteractiveAfterFallback"
        )

        // The result is true only when the fallback reports success and the device is now
        // interactive.
        return fallbackResult.success && isInteractiveAfterFallback
    }

    override suspend fun restartDevice(): Boolean {
        logDiagnosticsOnce()
        Timber.tag(TAG).i("restartDevice(): started")
        // The commands are tried in list order, so plain reboot is tried first and svc power
        // reboot only if both earlier ones fail for reasons other than missing root.
        return executeFirstSuccessfulPowerCommand(
            operation = "restartDevice",
            commands = listOf(
                COMMAND_REBOOT,
                COMMAND_REBOOT_BY_POWERCTL,
                COMMAND_REBOOT_BY_SVC
            )
        )
    }

    override suspend fun shutdownDevice(): Boolean {
        logDiagnosticsOnce()
        Timber.tag(TAG).i("shutdownDevice(): started")
        return executeFirstSuccessfulPowerCommand(
            operation = "shutdownDevice",
            commands = listOf(
                COMMAND_SHUTDOWN,
                COMMAND_SHUTDOWN_BY_POWERCTL,
                COMMAND_SHUTDOWN_BY_SVC
            )
        )
    }

    private suspend fun logDiagnosticsOnce() {
        // compareAndSet lets exactly one caller pass, even under concurrent calls. Because the
        // flag is set before the diagnostics run, a failed run is not repeated.
        if (!diagnosticsStarted.compareAndSet(false, true)) return

        val diagnostics = rootShellExecutor.runDiagnostics(false)
        Timber.tag(TAG).i(
            "Root diagnostics: rootAccessProbeDeferredToCommand=true, canRunRoot=${diagnostics.canRunRoot}, " +
                "appId=${diagnostics.appId}, suPath=${diagnostics.suPath}, suPermissions=${diagnostics.suPermissions}"
        )
    }

    private suspend fun executeFirstSuccessfulPowerCommand(
        operation: String,
        commands: List<String>
    ): Boolean {
        // Suppose reboot fails with a reason that is not a root problem and the setprop command
        // then succeeds. The loop returns true, and svc is never run.
        for (command in commands) {
            Timber.tag(TAG).i("$operation(): trying command=$command")
            val result = rootShellExecutor.execute(command)

            Timber.tag(TAG).i(
                "$operation(): command result. command=$command, success=${result.success}, " +
                    "strategy=${result.strategy}, reason=${result.failureReason}, exitCode=${result.exitCode}, " +
                    "stdout=${cleanForPowerLog(result.stdout)}, stderr=${cleanForPowerLog(result.stderr)}"
            )

            if (result.success) {
                Timber.tag(TAG).i("$operation(): command executed successfully: $command")
                return true
            }

            // This is checked only after success. Any other failure moves on to the next command,
            // while a root problem stops the chain, since the later commands also need root.
            if (isRootUnavailable(result)) {
                Timber.tag(TAG).e(
                    "$operation(): root is not available for app. Stopping fallback chain. reason=${result.failureReason}"
                )
                return false
            }
        }

        // Reached when every command failed, or at once when the list is empty.
        Timber.tag(TAG).e("$operation(): all root commands failed")
        return false
    }

    /**
     * A TIMEOUT counts the same as a missing or denied su, so it also skips the delays and ends
     * fallback chains.
     */
    private fun isRootUnavailable(commandResult: RootCommandResult): Boolean {
        return commandResult.failureReason == RootFailureReason.SU_PERMISSION_DENIED ||
            commandResult.failureReason == RootFailureReason.SU_NOT_FOUND ||
            commandResult.failureReason == RootFailureReason.SU_AUTH_DENIED ||
            commandResult.failureReason == RootFailureReason.TIMEOUT
    }

    /**
     * Newlines become spaces before trimming, which keeps each log entry on one line. For example,
     * "ok\n" becomes "ok", and long output is cut to MAX_POWER_LOG_LENGTH characters.
     */
    private fun cleanForPowerLog(text: String): String {
        return text.replace("\n", " ")
            .trim()
            .take(MAX_POWER_LOG_LENGTH)
    }

    companion object {
        private const val TAG = "DisplayPower"
        private const val COMMAND_SLEEP = "input keyevent 223"
        private const val COMMAND_WAKEUP = "input keyevent 224"
        private const val COMMAND_POWER_TOGGLE = "input keyevent 26"
        private const val COMMAND_REBOOT = "reboot"
        private const val COMMAND_REBOOT_BY_POWERCTL = "setprop sys.powerctl reboot"
        private const val COMMAND_REBOOT_BY_SVC = "svc power reboot"
        private const val COMMAND_SHUTDOWN = "reboot -p"
        private const val COMMAND_SHUTDOWN_BY_POWERCTL = "setprop sys.powerctl shutdown"
        private const val COMMAND_SHUTDOWN_BY_SVC = "svc power shutdown"
        /**
         * A character limit applied to stdout and stderr separately in each command-result log
         * line.
         */
        private const val MAX_POWER_LOG_LENGTH = 300
    }
}
